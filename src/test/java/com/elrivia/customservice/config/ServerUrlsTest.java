/*
 * Checks that ServerUrls moves to the next stored backend host when a request to the current one
 * fails. It also checks that only the working host is kept afterwards.
 */
package com.elrivia.customservice.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServerUrlsTest extends AppTestBase {

    @Test
    public void loginSwitchesFromFailingHostAndDropsIt() {
        String dead = server.baseUrl() + "/gone";
        // commit writes synchronously, so both hosts are stored before getInstance reads them; the
        // first points at a path that fails. The second host ends in a slash and the first does
        // not, yet both give exactly one slash before member/loginPw.
        context.getSharedPreferences(ServerUrls.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ServerUrls.KEY_HOSTS, "[{\"backHost\":\"" + dead + "\"},{\"backHost\":\"" + server.baseUrl() + "/\"}]")
                .commit();
        ServerUrls urls = ServerUrls.getInstance(context);
        assertEquals(dead + "/member/loginPw", urls.getLoginPw());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_num, MOBILE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        // The failing first host turns this login into a network error and switches the URLs to
        // the second host.
        waitForToast(context.getString(R.string.network_error));
        waitForForm(login);
        assertEquals(server.baseUrl() + "/member/loginPw", urls.getLoginPw());

        click(login, R.id.login);
        waitUntil("main screen", login::isFinishing);
        assertTrue(AuthorityState.getInstant(context).authorized());
        // Exchanging hosts now still yields the working host, which shows the failing one was
        // dropped.
        urls.exchangeNextHost();
        assertEquals(server.baseUrl() + "/member/summary", urls.getSummaryInfo());
    }
}
