/*
 * Tests ChangeBandedPhoneActivity, which changes the account's phone number in two steps. Step one
 * verifies an SMS code sent to the current number, and step two sends a code to the new number and
 * submits it. The number change goes through once four characters are typed in verify_code_bind.
 * The first test checks both steps, the already-registered and wrong-code answers, that the new
 * number persists and that it logs in. The other tests check that an error page or an expired
 * login ends every request and that the countdown stops with the screen.
 */
package com.elrivia.customservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class ChangeBandedPhoneActivityTest extends AppTestBase {
    /**
     * A number the backend accepts for binding, unlike "13900000000", which the first test shows
     * is already registered.
     */
    private static final String NEW_MOBILE = "13600000000";

    @Test
    public void changesPhoneInTwoStepsThenNewPhoneLogsIn() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.view_car_info)).setSelectedItemId(R.id.navigation_mine);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.layout_phone).performClick());
        ChangeBandedPhoneActivity change = next(main, ChangeBandedPhoneActivity.class);
        assertEquals(MOBILE, text(change, R.id.phone_num));
        assertEquals("(1/2)", text(change, R.id.step_label));

        // Next with no code entered is refused with a toast, and step two's field stays hidden.
        click(change, R.id.next_step);
        assertEquals(context.getString(R.string.please_input_verify_code), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(change.findViewById(R.id.phone_num_bind)));

        click(change, R.id.send_verify_code);
        waitForToast(context.getString(R.string.send_success));
        // Running the looper for 62 seconds lets the 60-second countdown end, so send is enabled
        // again.
        ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        assertTrue(change.findViewById(R.id.send_verify_code).isEnabled());
        type(change, R.id.verify_code, server.lastSmsCode(MOBILE));
        click(change, R.id.next_step);
        assertEquals("(2/2)", text(change, R.id.step_label));
        assertTrue(shown(change.findViewById(R.id.phone_num_bind)));
        assertFalse(shown(change.findViewById(R.id.next_step)));

        type(change, R.id.phone_num_bind, "13900000000");
        click(change, R.id.get_bind_verify_code);
        waitForToast("该手机号已注册");
        assertTrue(change.findViewById(R.id.get_bind_verify_code).isEnabled());
        type(change, R.id.phone_num_bind, NEW_MOBILE);
        click(change, R.id.get_bind_verify_code);
        waitForToast(context.getString(R.string.send_success));
        // step one's countdown still runs: the new one replaces it, one tick a second
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertEquals(context.getString(R.string.n_second, 56), text(change, R.id.resend_time_down_bind));
        String code = server.lastSmsCode(NEW_MOBILE), wrong = code.equals("0000") ? "1111" : "0000";
        // The count is taken before the wrong code, so exactly two more toasts mean the
        // five-character entry caused no extra request.
        int toasts = ShadowToast.shownToastCount();
        type(change, R.id.verify_code_bind, wrong);
        // a fifth character while the change is in flight sends nothing more
        type(change, R.id.verify_code_bind, wrong + "0");
        waitForToast("验证码错误");
        waitForForm(change);
        type(change, R.id.verify_code_bind, code);
        waitForToast(context.getString(R.string.bind_success));
        assertTrue(change.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(NEW_MOBILE, AuthorityState.getInstant(context).getAccount());
        // A wrapper whose application context is itself, so this state is looked up through a
        // different context than the one used so far; its member's mobile must already be the new
        // number.
        AuthorityState restarted = AuthorityState.getInstant(new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        assertEquals(NEW_MOBILE, restarted.getMember().getMobile());

        // Logging out and signing in with the new number and the old password proves the backend
        // moved the account.
        AuthorityState.getInstant(context).logout();
        signIn(NEW_MOBILE, PASSWORD);
        waitUntil("member", () -> NEW_MOBILE.equals(AuthorityState.getInstant(context).getMember().getMobile()));
    }

    @Test
    public void anErrorPageEndsTheRequest() {
        signIn();
        ChangeBandedPhoneActivity change = Robolectric.buildActivity(ChangeBandedPhoneActivity.class).setup().get();
        breakServer();
        // With the server broken, sending fails with the network-error toast and send is enabled
        // again.
        click(change, R.id.send_verify_code);
        waitForToast(context.getString(R.string.network_error));
        assertTrue(change.findViewById(R.id.send_verify_code).isEnabled());
        type(change, R.id.verify_code, "1234");
        click(change, R.id.next_step);
        type(change, R.id.phone_num_bind, NEW_MOBILE);
        click(change, R.id.get_bind_verify_code);
        // Each later request also ends with one toast: the bind-code send makes two and the
        // four-character entry makes three.
        waitUntil("bind code answer", () -> ShadowToast.shownToastCount() == 2);
        assertTrue(change.findViewById(R.id.get_bind_verify_code).isEnabled());
        type(change, R.id.verify_code_bind, "1234");
        waitUntil("change answer", () -> ShadowToast.shownToastCount() == 3);
        waitForForm(change);
    }

    @Test
    public void anExpiredLoginIsToldAndOneCountdownEndsWithTheScreen() {
        signIn();
        ActivityController<ChangeBandedPhoneActivity> controller = Robolectric.buildActivity(ChangeBandedPhoneActivity.class).setup();
        ChangeBandedPhoneActivity change = controller.get();
        type(change, R.id.verify_code, "1234");
        click(change, R.id.next_step);
        type(change, R.id.phone_num_bind, NEW_MOBILE);
        AuthorityState state = AuthorityState.getInstant(context);
        String token = state.getToken();
        // The real token is kept so it can be restored after the expired-login checks.
        state.setToken("expired");
        click(change, R.id.get_bind_verify_code);
        waitForToast("登录已失效");
        assertTrue(change.findViewById(R.id.get_bind_verify_code).isEnabled());
        click(change, R.id.send_verify_code);
        type(change, R.id.verify_code_bind, "1234");
        // Three toasts: the expired bind-code send, the unbind-code send and the number change.
        waitUntil("answers", () -> ShadowToast.shownToastCount() == 3);
        waitForForm(change);

        state.setToken(token);
        click(change, R.id.get_bind_verify_code);
        waitForToast(context.getString(R.string.send_success));
        // back in step one the unbind code's countdown replaces the bind code's
        change.onBackPressed();
        click(change, R.id.send_verify_code);
        waitUntil("unbind code", () -> ShadowToast.shownToastCount() == 5);
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        String shown = context.getString(R.string.n_second, 56);
        assertEquals(shown, text(change, R.id.resend_time_down));
        // Destroying the screen must stop its countdown, so 62 more seconds leave the label at the
        // value it showed.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        assertEquals(shown, text(change, R.id.resend_time_down));
    }
}
