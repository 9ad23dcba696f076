/*
 * Launches the app in Robolectric against a backend server started on this machine, then prints
 * the visible texts of the first screen. start finds the launcher activity through the package
 * manager rather than naming it, so it follows whatever the manifest declares. The server is
 * stopped in finally even if launching fails.
 */
package com.elrivia.customservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The start command (README): the host's part of a phone, run in Robolectric. It brings up the
 * backend stand-in on this machine, points the app's server setting at it, starts the app from
 * its launcher entry and prints the texts that the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The address is read back through baseUrl, so no port is fixed here.
        BackendServer server = BackendServer.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            AppTestBase.pointAppAt(context, server.baseUrl());
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcherClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume, so its views exist
            // before printing.
            Activity screen = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            System.out.println("Backend stand-in: " + server.baseUrl());
            System.out.println("Started " + launcherClass.getName() + ", its screen shows:");
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the views depth-first in child order. An invisible view hides its whole subtree, and a
     * TextView with empty text prints its hint instead.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
