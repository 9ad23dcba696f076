/*
 * Runs the app under Robolectric through AppTestBase and checks two start-up behaviours. The first
 * test shows that the logger writes error-level lines, with their exception, to a CSV file on
 * external storage, drops debug lines, and that a default uncaught-exception handler belonging to
 * MyApplication is installed. The second test shows that the launcher intent resolves to
 * LoginActivity with the password form. Once signIn has stored a session, the same intent makes
 * LoginActivity finish at once and hand over to MainActivity.
 */
package com.elrivia.customservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.elrivia.customservice.activity.LoginActivity;
import com.elrivia.customservice.activity.MainActivity;
import com.elrivia.customservice.utils.BusinessUtil;
import com.orhanobut.logger.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class MyApplicationTest extends AppTestBase {

    @Test
    public void writesWarningsAndErrorsToTheLogFileUnderAppTagAndInstallsCrashHandler() {
        assertTrue(context instanceof MyApplication);
        Logger.d("debug line");
        Logger.e(new IllegalStateException("boom"), "crash line");
        File logFile = new File(Environment.getExternalStorageDirectory(), "logger/logs_0.csv");
        // The file is polled rather than read once, because the line may land after Logger.e
        // returns. String.valueOf keeps the poll from throwing if a read yields null before the
        // file exists.
        waitUntil("the crash line in the log file",
                () -> String.valueOf(BusinessUtil.readFileAsString(logFile.getPath())).contains("crash line"));
        String logs = BusinessUtil.readFileAsString(logFile.getPath());
        // The log text is passed as the failure message, so a mismatch prints the whole file.
        assertTrue(logs, logs.contains("ERROR,ParkingCustomService") && logs.contains("crash line") && logs.contains("boom"));
        assertFalse(logs.contains("debug line"));
        // A prefix match accepts MyApplication itself as well as any nested or anonymous class of
        // it, such as MyApplication$1.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(MyApplication.class.getName()));
    }

    @Test
    public void launcherOpensLoginOrGoesStraightToMainWhenSignedIn() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertTrue(shown(login.findViewById(R.id.password)));
        assertFalse(shown(login.findViewById(R.id.verify_code)));
        assertEquals(context.getString(R.string.login), text(login, R.id.login));

        signIn();
        // A second launch through the same launcher intent, now with a session stored by signIn.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertTrue(again.isFinishing());
        next(again, MainActivity.class);
    }
}
