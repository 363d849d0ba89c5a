/*
 * Loads the URL from the intent into a JavaScript-enabled WebView.
 */
package com.elsatra.app.views.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elsatra.app.R;

/**
 * Shows the device's page given in the "url" extra (settings, users, firmware update); links
 * stay inside. Back closes it.
 */
public class WebActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);

        webView = (WebView) findViewById(R.id.web_view);
        // JavaScript is switched on for the device's pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same view and returning true keeps navigation inside the
                // WebView instead of handing it to a browser.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
