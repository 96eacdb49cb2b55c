/*
 * Shows a web page in a WebView under a toolbar whose up arrow closes the screen. The URL comes
 * either from a mobidem deep link rewritten to https, or from the INTENT_EXTRA_URL extra set by
 * createIntent. With neither, nothing is loaded. Screenshots are blocked through the inherited
 * SecureActivity.
 */
package com.welnolin.mobidem.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;

public class WebviewActivity extends SecureActivity {


    @BindView(R.id.webview)
    public WebView webView;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Extra key shared by createIntent, which writes it, and onCreate, which reads it.
     */
    public static String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
    private String url;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(INTENT_EXTRA_URL, url);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = null;
        if (getIntent().getData() != null && "mobidem".equals(getIntent().getData().getScheme())) {
            url = getIntent().getDataString().replaceFirst("mobidem", "https");
        } else if (getIntent().getExtras() != null)
        {
            url = (String)getIntent().getExtras().get(INTENT_EXTRA_URL);
        }

        if (url != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow closes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
