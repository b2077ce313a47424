package com.soldetra.soldetra.ui;

import android.os.Bundle;

import com.soldetra.release.R;

/**
 * The FAQ: a WebActivity on the bundled FAQ page.
 */
public class FAQActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("title", getString(R.string.label_me_faq));
        getIntent().putExtra("url", "file:///android_asset/faq.html");
        super.onCreate(savedInstanceState);
    }
}
