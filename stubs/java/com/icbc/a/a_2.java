// Stand-in for the ICBC pay SDK's binding helper (com.icbc.a.a_2): a(context) binds the ICBC pay
// service and returns the ICBCAPI that uses it; b(context) unbinds it.
package com.icbc.a;

import android.content.Context;

import com.icbc.paybind.PayServiceClient;
import com.icbc.paysdk.ICBCAPI;

public class a_2 {

    private PayServiceClient client;

    /** Binds the pay service through a new PayServiceClient and returns the API over it. */
    public ICBCAPI a(Context context) {
        b(context);
        client = new PayServiceClient(context);
        client.bind();
        return new ICBCAPI(client);
    }

    /** Unbinds the pay service bound by a(context), if any. */
    public void b(Context context) {
        if (client != null) {
            client.unbind();
            client = null;
        }
    }
}
