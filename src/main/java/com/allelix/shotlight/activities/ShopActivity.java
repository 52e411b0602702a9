package com.allelix.shotlight.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allelix.shotlight.R;

/**
 * The shop's page in a WebView under the toolbar, with the shared navigation drawer.
 */
public class ShopActivity extends DrawerScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // Keeps the page and the links followed from it inside this screen.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getString(pageAddress()));
    }

    @Override
    protected int contentLayout() {
        return R.layout.web_page_activity;
    }

    /**
     * The string resource holding the address this screen shows.
     */
    protected int pageAddress() {
        return R.string.shop_url;
    }
}
