/*
 * Opens a WebView on a URL passed in an Intent extra. start() packs the URL into the extra.
 * onCreate() builds the view, enables JavaScript, registers an RsaEncryptor instance as the page
 * object "RsaEncryptor", and then loads the URL.
 */
package com.elneto.caojil.tools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.elneto.caojil.tools.crypto.RsaEncryptor;

/**
 * Shows one web page. Its scripts reach RsaEncryptor under the name "RsaEncryptor".
 */
public class WebActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without JavaScript the page's scripts could not run, so they could not call the
        // registered object.
        webView.getSettings().setJavaScriptEnabled(true);
        // The object is added before loadUrl because an injected interface becomes visible to
        // pages only from the next page load onwards.
        webView.addJavascriptInterface(new RsaEncryptor(), "RsaEncryptor");
        // A plain WebViewClient keeps followed links loading inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
