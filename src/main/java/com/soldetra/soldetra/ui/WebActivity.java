/*
 * Shows one web page under a title bar: start passes the title and URL as intent extras, and
 * onCreate sets up the WebView before reading them, because loadIntentData writes into the views
 * that initWebView looks up.
 */
package com.soldetra.soldetra.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.soldetra.release.R;

public class WebActivity extends MyBaseFragmentActivity {


    private WebView webView;
    private TextView titleView;

    /**
     * The extra keys "url" and "title" must match the ones loadIntentData reads.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initWebView();
        loadIntentData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private void initWebView() {
        setOnClick(R.id.btn_back);
        titleView = findById(R.id.tv_title);
        webView = findById(R.id.wv_main);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);
        // Together with the wide viewport below, overview mode lays the page out at its own width
        // and zooms out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            titleView.setText(intent.getStringExtra("title"));
            // A missing extra gives null for the title or the URL.
            webView.loadUrl(intent.getStringExtra("url"));
        }
    }


}
