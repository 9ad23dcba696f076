/*
 * Checks what AuthorityState keeps across an app restart. After signing in, the token, account,
 * member and park summary are read back from a fresh instance. After logging out through the mine
 * tab, only the account is left, both in the live instance and after a restart. A restart is
 * simulated by asking for the state through a different application context.
 */
package com.elrivia.customservice.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.LoginActivity;
import com.elrivia.customservice.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthorityStateTest extends AppTestBase {

    /** The state as a restarted app reads it: a new instance built from the stored preferences. */
    private AuthorityState afterRestart() {
        AuthorityState before = AuthorityState.getInstant(context);
        // The wrapper reports itself as its own application context, which makes getInstant return
        // a different instance, as assertNotSame checks. What that instance returns therefore
        // shows what was stored.
        AuthorityState after = AuthorityState.getInstant(new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        assertNotSame(before, after);
        return after;
    }

    private MainActivity signedInMain() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the summary makes sure it has been stored before a restart is simulated.
        waitUntil("summary", () -> AuthorityState.getInstant(context).getParkSummary() != null);
        return main;
    }

    @Test
    public void signedInStateSurvivesRestart() {
        signedInMain();
        String token = AuthorityState.getInstant(context).getToken();
        AuthorityState restarted = afterRestart();
        assertTrue(restarted.authorized());
        assertEquals(token, restarted.getToken());
        assertEquals(MOBILE, restarted.getAccount());
        assertEquals("M10001", restarted.getMember().getMemberId());
        assertEquals("张先生", restarted.getMember().getNickname());
        assertEquals(2, restarted.getParkSummary().getCarCount());
    }

    @Test
    public void logoutForgetsTokenMemberAndSummaryButKeepsAccount() {
        MainActivity main = signedInMain();
        ((BottomNavigationView) main.findViewById(R.id.view_car_info)).setSelectedItemId(R.id.navigation_mine);
        // The tab switch is applied through the main looper, so the looper is idled before the
        // logout row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.logout).performClick());
        LoginActivity login = next(main, LoginActivity.class);
        // The login screen comes back with the kept account already in the phone field.
        assertEquals(MOBILE, text(login, R.id.phone_num));

        AuthorityState state = AuthorityState.getInstant(context);
        assertFalse(state.authorized());
        assertNull(state.getMember().getMemberId());
        assertNull(state.getParkSummary());
        // Both the live instance and a restarted one must show the cleared state, so logout has to
        // change the stored values as well as those in memory.
        AuthorityState restarted = afterRestart();
        assertFalse(restarted.authorized());
        assertNull(restarted.getMember().getMemberId());
        assertNull(restarted.getParkSummary());
        assertEquals(MOBILE, restarted.getAccount());
    }
}
