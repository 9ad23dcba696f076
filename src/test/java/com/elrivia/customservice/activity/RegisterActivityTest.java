/*
 * Covers signing up from the login screen: requesting an SMS code, registering with it, then
 * signing in as the new account. It also covers the checks the form makes before any request and
 * how an error page is handled. The code is read back from the test server with lastSmsCode, so no
 * real message is needed.
 */
package com.elrivia.customservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {
    private static final String NEW_MOBILE = "13700000000";

    /**
     * Reaching the register screen through the login screen's link tests that path as well as the
     * form.
     */
    private RegisterActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.to_register);
        return next(login, RegisterActivity.class);
    }

    @Test
    public void registersWithSmsCodeThenLogsIn() {
        RegisterActivity register = openFromLogin();
        type(register, R.id.phone_num, NEW_MOBILE);
        click(register, R.id.send_verify_code);
        waitForToast("验证码已发送");
        // The code typed is the one the server recorded for this number, so it exists only after
        // the send request above has succeeded.
        type(register, R.id.verify_code, server.lastSmsCode(NEW_MOBILE));
        type(register, R.id.password, "new12345");
        click(register, R.id.register);
        waitForToast(context.getString(R.string.register_success));
        waitUntil("register screen closes", register::isFinishing);

        signIn(NEW_MOBILE, "new12345");
        waitUntil("member", () -> NEW_MOBILE.equals(AuthorityState.getInstant(context).getMember().getMobile()));
        // an account that never had a car is offered binding one
        MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
        waitUntil("empty state", () -> shown(cars.findViewById(R.id.group_no_banded_car)));
    }

    @Test
    public void refusesBadInputAndRegisteredNumber() {
        RegisterActivity register = openFromLogin();
        type(register, R.id.phone_num, NEW_MOBILE);
        type(register, R.id.verify_code, "1234");
        type(register, R.id.password, "12345678");
        click(register, R.id.register);
        // These toasts are read at once with no wait, because the password and code checks fail
        // before any request is made. The all-digit password 12345678 is refused, while new12345
        // passes.
        assertEquals(context.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        type(register, R.id.password, "new12345");
        type(register, R.id.verify_code, "");
        click(register, R.id.register);
        assertEquals(context.getString(R.string.please_input_verify_code), ShadowToast.getTextOfLatestToast());
        // The hidden progress bar shows that no request was started.
        assertFalse(shown(register.findViewById(R.id.login_progress)));

        // A six-digit number is refused locally before any code is sent.
        type(register, R.id.phone_num, "137000");
        click(register, R.id.send_verify_code);
        assertEquals(context.getString(R.string.please_input_phone_num), ShadowToast.getTextOfLatestToast());
        type(register, R.id.phone_num, MOBILE);
        click(register, R.id.send_verify_code);
        // MOBILE is an account that is already registered, so the server refuses it and records no
        // code for it.
        waitForToast("该手机号已注册");
        assertNull(server.lastSmsCode(MOBILE));
        assertFalse(register.isFinishing());
    }

    @Test
    public void anErrorPageEndsBothRequests() {
        RegisterActivity register = openFromLogin();
        breakServer();
        type(register, R.id.phone_num, NEW_MOBILE);
        click(register, R.id.send_verify_code);
        waitForToast(context.getString(R.string.network_error));
        // After the failed send the button is enabled again, so the user can retry.
        org.junit.Assert.assertTrue(register.findViewById(R.id.send_verify_code).isEnabled());
        // Both failures raise the same network_error toast, so clearing the toasts makes the
        // second wait see only the one from the register request.
        ShadowToast.reset();
        type(register, R.id.verify_code, "1234");
        type(register, R.id.password, "new12345");
        click(register, R.id.register);
        waitForToast(context.getString(R.string.network_error));
        waitForForm(register);
    }
}
