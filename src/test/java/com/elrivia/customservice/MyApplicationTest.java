package com.elrivia.customservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import com.c.a.i;
import com.elrivia.customservice.activity.LoginActivity;
import com.elrivia.customservice.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class MyApplicationTest extends AppTestBase {

    @Test
    public void logsWarningsAndErrorsUnderAppTagAndInstallsCrashHandler() {
        assertTrue(context instanceof MyApplication);
        i.a("debug line");
        i.a(new IllegalStateException("boom"), "crash line");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ParkingCustomService");
        assertTrue(logs.stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("crash line") && l.msg.contains("boom")));
        assertFalse(logs.stream().anyMatch(l -> l.msg.contains("debug line")));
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
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertTrue(again.isFinishing());
        next(again, MainActivity.class);
    }
}
