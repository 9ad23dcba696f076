/*
 * Stores the pay service obtained from the bound binder into the owning client's service field.
 */
package com.icbc.paybind;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.icbc.paysdk.PayServiceBinder;

class PayServiceConnection implements ServiceConnection {
	final PayServiceClient owner;

	PayServiceConnection(PayServiceClient client) {
		owner = client;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast throws if the binder is not a PayServiceBinder.
		owner.service = ((PayServiceBinder) service).getService();
		Log.i("pay", "onServiceConnected().....");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
