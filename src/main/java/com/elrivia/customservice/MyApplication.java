package com.elrivia.customservice;

import android.app.Application;

import com.c.a.a_2;
import com.c.a.b_2;
import com.c.a.c_2;
import com.c.a.i;

public class MyApplication extends Application{

    public static boolean isCanVoice;

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                i.a(ex,   getPackageName() + " UncaughtException");
                System.exit(0);
            }
        });
        i.a( new a_2() {
            @Override
            public boolean a(int priority, String msg) {
                return false;
            }
        });
        b_2 logConfig = b_2.a().a( "ParkingCustomService").a();
        i.a(new c_2(logConfig) {
            @Override
            public boolean a(int priority, String msg) {
                return priority >= 5;
            }
        });

        com.icbc.paysdk.a.a_2.c = "http://203.0.113.10:11450";
        com.icbc.paysdk.a.a_2.d = "http://203.0.113.11:10790";
    }
}
