package com.elrivia.customservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.config.AuthorityState;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void logsInWithPasswordAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_num, MOBILE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        waitUntil("main screen", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("M10001", AuthorityState.getInstant(context).getMember().getMemberId());
        assertTrue(AuthorityState.getInstant(context).authorized());
    }
}
