// Stand-in for the ICBC pay SDK's PayServiceBinder: the local binder the pay service returns from
// onBind, giving the bound client the service object.
package com.icbc.paysdk;

import android.app.Service;
import android.os.Binder;

public class PayServiceBinder extends Binder {

    private final Service service;

    public PayServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
