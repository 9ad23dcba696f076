/*
 * Process-wide setup that runs once when the application starts: it installs a crash handler that
 * logs the throwable and then ends the process, registers the Logger adapters, and assigns two
 * static fields in the payment SDK before any activity can read them.
 */
package com.elrivia.customservice;

import android.app.Application;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;

public class MyApplication extends Application{

    public static boolean isCanVoice;

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                Logger.e(ex, getPackageName() + " UncaughtException");
                System.exit(0);
            }
        });
        // The console adapter is registered but rejects every message, so only the disk adapter
        // below records anything.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        CsvFormatStrategy logConfig = CsvFormatStrategy.newBuilder().tag("ParkingCustomService").build();
        Logger.addLogAdapter(new DiskLogAdapter(logConfig) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Only warnings and errors reach the CSV file, so the many Logger.d calls
                // elsewhere are never stored.
                return priority >= Logger.WARN;
            }
        });

        com.icbc.paysdk.a.a_2.c = "http://203.0.113.10:11450";
        com.icbc.paysdk.a.a_2.d = "http://203.0.113.11:10790";
    }
}
