/*
 * Tests the login screen through its form. It covers password login, the server's refusal of a
 * wrong password, on-device checks that send nothing, SMS-code login with a wrong and then the
 * right code, and an error page from the server. A successful login is shown by three things: the
 * screen finishes, MainActivity is started, and AuthorityState holds the seeded member and reports
 * itself authorized.
 */
package com.elrivia.customservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void logsInWithPasswordAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_num, MOBILE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        // The start of MainActivity is checked only after the login screen finishes, which is the
        // sign that the login request has been answered.
        waitUntil("main screen", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("M10001", AuthorityState.getInstant(context).getMember().getMemberId());
        assertTrue(AuthorityState.getInstant(context).authorized());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_num, MOBILE);
        // The wrong password is well formed, so the form is sent; the toast carries the server's
        // own message, and the form stays usable.
        type(login, R.id.password, "abc99999");
        click(login, R.id.login);
        waitForToast("密码错误");
        assertFalse(login.isFinishing());
        assertFalse(AuthorityState.getInstant(context).authorized());
        assertTrue(shown(login.findViewById(R.id.phone_num)));
    }

    /**
     * Three on-device checks, in order: a missing password, a missing phone, and a ten-digit phone
     * that is too short. Each must show its toast and leave the progress view hidden. Exactly
     * three toasts means no server reply added one, and no login took place.
     */
    @Test
    public void emptyFieldOrShortPhoneShowsToastAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View progress = login.findViewById(R.id.login_progress);
        type(login, R.id.phone_num, MOBILE);
        click(login, R.id.login);
        assertEquals(context.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(progress));

        type(login, R.id.password, PASSWORD);
        type(login, R.id.phone_num, "");
        click(login, R.id.login);
        assertEquals(context.getString(R.string.please_input_phone_num), ShadowToast.getTextOfLatestToast());

        type(login, R.id.phone_num, "1380000000");
        click(login, R.id.login);
        assertEquals(context.getString(R.string.please_input_phone_num), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(progress));
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(AuthorityState.getInstant(context).authorized());
    }

    @Test
    public void logsInWithSmsCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_with_verify_code);
        assertTrue(shown(login.findViewById(R.id.verify_code)));
        assertEquals(context.getString(R.string.login_with_password), text(login, R.id.login_with_verify_code));
        type(login, R.id.phone_num, MOBILE);
        click(login, R.id.send_verify_code);
        waitForToast("验证码已发送");
        // The code is read back from the test server, so the test does not depend on how codes are
        // generated.
        String code = server.lastSmsCode(MOBILE);

        // Uses a code that always differs from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        type(login, R.id.verify_code, code.equals("0000") ? "1111" : "0000");
        click(login, R.id.login);
        waitForToast("验证码错误");
        waitForForm(login);
        assertFalse(login.isFinishing());
        // After the refused code, the form stays in verify-code mode: the password field stays
        // hidden and the code field stays shown.
        assertFalse(shown(login.findViewById(R.id.password)));
        assertTrue(shown(login.findViewById(R.id.verify_code)));

        type(login, R.id.verify_code, code);
        click(login, R.id.login);
        waitUntil("main screen", login::isFinishing);
        next(login, MainActivity.class);
        assertEquals("M10001", AuthorityState.getInstant(context).getMember().getMemberId());
    }

    @Test
    public void anErrorPageEndsTheRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        breakServer();
        type(login, R.id.phone_num, MOBILE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        waitForToast(context.getString(R.string.network_error));
        waitForForm(login);
        assertFalse(login.isFinishing());

        // After the error page, asking for an SMS code must also end with a toast, the second one
        // shown, and must re-enable the send button.
        click(login, R.id.login_with_verify_code);
        click(login, R.id.send_verify_code);
        waitUntil("code answer", () -> ShadowToast.shownToastCount() == 2);
        assertTrue(login.findViewById(R.id.send_verify_code).isEnabled());
    }
}
