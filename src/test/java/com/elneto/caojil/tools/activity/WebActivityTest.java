/*
 * Checks that the parking news entry on the main screen opens a WebActivity showing the bundled
 * agreement page. JavaScript must be on, and an RsaEncryptor must be exposed to the page as
 * "RsaEncryptor". The test also checks that the asset itself holds the expected heading.
 */
package com.elneto.caojil.tools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.elneto.caojil.tools.crypto.RsaEncryptor;
import com.elrivia.customservice.AppTestBase;
import com.elrivia.customservice.R;
import com.elrivia.customservice.activity.MainActivity;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class WebActivityTest extends AppTestBase {

    @Test
    public void parkingNewsOpensTheBundledAgreementPageWithTheRsaBridge() throws Exception {
        MainActivity main = signInToMain();
        click(main, R.id.parking_news);
        WebActivity web = next(main, WebActivity.class);

        // The WebView is taken as the first child of the content frame, so the cast fails unless
        // the activity sets it as its whole content view.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/agreement.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("RsaEncryptor") instanceof RsaEncryptor);
        // Robolectric's WebView renders nothing, so the page text is checked straight from the
        // asset.
        try (InputStream in = context.getAssets().open("agreement.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("停车须知与用户协议"));
        }
    }
}
