// Stand-in for the ICBC pay SDK's PayServiceClient: binds the ICBC app's pay service through the
// app's PayServiceConnection (which stores the connected service in `service`) and unbinds it.
// The service is looked up first: when no app offers it (no ICBC app installed), nothing is bound.
package com.icbc.paybind;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

public class PayServiceClient {

    /** Action of the pay service the ICBC app exports. */
    static final String ACTION_PAY_SERVICE = "com.icbc.paysdk.action.PAY_SERVICE";
    /** Package of the ICBC mobile banking app. */
    static final String ICBC_APP_PACKAGE = "com.icbc";

    /** Set by PayServiceConnection once the service is connected. */
    volatile Service service;

    private final Context context;
    private PayServiceConnection connection;

    public PayServiceClient(Context context) {
        this.context = context;
    }

    /**
     * Binds the ICBC pay service. Returns whether the binding was started; the service itself
     * arrives later, in PayServiceConnection.onServiceConnected.
     */
    public synchronized boolean bind() {
        if (connection != null) {
            return true;
        }
        Intent intent = new Intent(ACTION_PAY_SERVICE).setPackage(ICBC_APP_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            Logger.d("ICBC pay service %s not found in %s (ICBC app not installed), not bound",
                    ACTION_PAY_SERVICE, ICBC_APP_PACKAGE);
            return false;
        }
        PayServiceConnection newConnection = new PayServiceConnection(this);
        boolean bound;
        try {
            bound = context.bindService(intent, newConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.e(e, "ICBC pay service refused the binding");
            return false;
        }
        // Kept even when bindService answered false, so that unbind() releases it.
        connection = newConnection;
        Logger.d("ICBC pay service binding " + (bound ? "started" : "refused"));
        return bound;
    }

    /** Unbinds the pay service (if bound) and forgets it. */
    public synchronized void unbind() {
        PayServiceConnection old = connection;
        connection = null;
        service = null;
        if (old == null) {
            return;
        }
        try {
            context.unbindService(old);
        } catch (IllegalArgumentException e) {
            Logger.e(e, "ICBC pay service was not bound");
        }
    }

    /** The connected pay service, or null while none is connected. */
    public Service getService() {
        return service;
    }
}
