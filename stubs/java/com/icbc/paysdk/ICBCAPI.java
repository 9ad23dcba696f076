// Stand-in for the ICBC pay SDK's ICBCAPI: hands a pay request to the bound ICBC pay service. The
// stand-in billing service never confirms a payment, so every request answers unpaid (false); with no
// ICBC app the service is never connected. No network call is made.
package com.icbc.paysdk;

import android.app.Service;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.icbc.paybind.PayServiceClient;
import com.icbc.paysdk.c.b_2;

public class ICBCAPI {

    private final PayServiceClient client;

    public ICBCAPI(PayServiceClient client) {
        this.client = client;
    }

    /**
     * Sends the pay request; returns whether the order was paid.
     */
    public boolean a(Context context, b_2 request) {
        if (request == null) {
            Logger.d("ICBC pay: no request, unpaid");
            return false;
        }
        String missing = missingField(request);
        if (missing != null) {
            Logger.d("ICBC pay %s %s: request without %s, unpaid",
                    request.getInterfaceName(), request.getInterfaceVersion(), missing);
            return false;
        }
        Service service = client != null ? client.getService() : null;
        if (service == null) {
            Logger.d("ICBC pay %s %s: pay service not connected, unpaid",
                    request.getInterfaceName(), request.getInterfaceVersion());
            return false;
        }
        Logger.d("ICBC pay %s %s: handed to %s, no payment confirmed, unpaid",
                request.getInterfaceName(), request.getInterfaceVersion(), service.getClass().getName());
        return false;
    }

    /** The name of the first empty field the pay service needs, or null when all are set. */
    private static String missingField(b_2 request) {
        if (isEmpty(request.getInterfaceName())) {
            return "interfaceName";
        }
        if (isEmpty(request.getInterfaceVersion())) {
            return "interfaceVersion";
        }
        if (isEmpty(request.getTranData())) {
            return "tranData";
        }
        if (isEmpty(request.getMerSignMsg())) {
            return "merSignMsg";
        }
        if (isEmpty(request.getMerCert())) {
            return "merCert";
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
