/*
 * Tests ForgetPasswordActivity, reached from LoginActivity with the typed phone number carried
 * over. The user sends an SMS code, tries a wrong code and then the right one, and the new
 * password is set. The test then checks that the old password is refused at login and the new one
 * signs in. A second test checks that with the server broken, both the send and the confirm end
 * with a toast and an enabled form.
 */
package com.elrivia.customservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForgetPasswordActivityTest extends AppTestBase {

    @Test
    public void resetsPasswordWithSmsCodeThenLogsInWithIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_num, MOBILE);
        click(login, R.id.forget_password);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        assertEquals(MOBILE, text(forget, R.id.phone_num));

        click(forget, R.id.send_verify_code);
        waitForToast("验证码已发送");
        String code = server.lastSmsCode(MOBILE);
        type(forget, R.id.password, "reset999");
        // Chooses whichever of "0000" and "1111" differs from the issued code, so the entry is
        // always wrong.
        type(forget, R.id.verify_code, code.equals("0000") ? "1111" : "0000");
        click(forget, R.id.confirm);
        waitForToast("验证码错误");
        waitForForm(forget);
        assertFalse(forget.isFinishing());

        type(forget, R.id.verify_code, code);
        click(forget, R.id.confirm);
        waitForToast(context.getString(R.string.set_success));
        assertTrue(forget.isFinishing());

        // The login screen is still in place under the finished reset screen, and its old password
        // must now be refused.
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        waitForToast("密码错误");
        signIn(MOBILE, "reset999");
        waitUntil("member", () -> "M10001".equals(AuthorityState.getInstant(context).getMember().getMemberId()));
    }

    @Test
    public void anErrorPageEndsTheRequest() {
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        breakServer();
        type(forget, R.id.phone_num, MOBILE);
        click(forget, R.id.send_verify_code);
        waitForToast(context.getString(R.string.network_error));
        assertTrue(forget.findViewById(R.id.send_verify_code).isEnabled());

        type(forget, R.id.password, "reset999");
        type(forget, R.id.verify_code, "1234");
        click(forget, R.id.confirm);
        waitForForm(forget);
        // Exactly two toasts: one for the failed send and one for the failed confirm.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(forget.isFinishing());
    }
}
