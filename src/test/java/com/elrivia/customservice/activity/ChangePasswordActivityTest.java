/*
 * Tests ChangePasswordActivity, opened from the mine tab of MainActivity. The test goes through a
 * mismatched repeat that is refused on the device, a wrong old password, an expired token and
 * finally a successful change. It then logs out and logs in with the new password. A second test
 * checks that an error page ends the request, shows the network-error toast, restores the form and
 * leaves the screen open.
 */
package com.elrivia.customservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordActivityTest extends AppTestBase {

    @Test
    public void changesPasswordFromMineTab() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.view_car_info)).setSelectedItemId(R.id.navigation_mine);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.layout_change_password).performClick());
        ChangePasswordActivity change = next(main, ChangePasswordActivity.class);

        type(change, R.id.old_password, "wrong123");
        type(change, R.id.password, "change88");
        type(change, R.id.repeat_password, "change89");
        click(change, R.id.confirm);
        assertEquals(context.getString(R.string.twice_input_not_same), ShadowToast.getTextOfLatestToast());
        // The mismatch is caught before any request: a toast appears and no progress is shown.
        assertFalse(shown(change.findViewById(R.id.login_progress)));

        type(change, R.id.repeat_password, "change88");
        click(change, R.id.confirm);
        waitForToast("原密码错误");
        waitForForm(change);
        assertFalse(change.isFinishing());
        AuthorityState state = AuthorityState.getInstant(context);
        String token = state.getToken();
        // The real token is kept and put back after the expired-login check, so the final change
        // runs with a valid session.
        state.setToken("expired");
        click(change, R.id.confirm);
        waitForToast("登录已失效");
        waitForForm(change);
        state.setToken(token);

        type(change, R.id.old_password, PASSWORD);
        click(change, R.id.confirm);
        waitForToast(context.getString(R.string.change_success));
        assertTrue(change.isFinishing());

        AuthorityState.getInstant(context).logout();
        signIn(MOBILE, "change88");
        // The account signed in with the new password must resolve to member M10001, the same
        // account as before.
        waitUntil("member", () -> "M10001".equals(AuthorityState.getInstant(context).getMember().getMemberId()));
    }

    @Test
    public void anErrorPageEndsTheRequest() {
        signIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        breakServer();
        type(change, R.id.old_password, PASSWORD);
        type(change, R.id.password, "change88");
        type(change, R.id.repeat_password, "change88");
        click(change, R.id.confirm);
        waitForToast(context.getString(R.string.network_error));
        waitForForm(change);
        assertFalse(change.isFinishing());
    }
}
