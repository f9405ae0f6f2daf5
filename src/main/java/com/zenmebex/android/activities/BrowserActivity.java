/*
 * Shows a web page in an embedded WebView and offers a menu action that opens the same page in an
 * external app. The feature id comes from the constructor or, when that is null, from the
 * "feature_id" intent extra. The page comes from the "url" extra. lastUrl keeps the most recently
 * requested URL for the open-externally action.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.util.WebViews;

public class BrowserActivity extends FeatureActivity {

    WebView webView;
    /**
     * Fallback used when webView.getUrl() returns null.
     */
    String lastUrl;

    public BrowserActivity() {
        // With a null feature id, onCreate reads the id from the intent instead.
        super(null, false);
    }

    public BrowserActivity(String featureId, boolean autoTracking) {
        super(featureId, autoTracking);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the parent runs with the id taken from the intent.
        if (featureId == null) {
            featureId = getIntent().getStringExtra("feature_id");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_view);
        webView = WebViews.setupWebView(this, R.id.web_view);

        // Without a "url" extra the WebView is left empty.
        if (getIntent().hasExtra("url")) {
            setUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browser_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_open_browser:
                String url = webView.getUrl();
                if (url == null)
                    url = lastUrl;
                if (url == null) {
                    handled = true;
                    break;
                }

                PackageManager packageManager = getPackageManager();
                assert packageManager != null;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity checks that some app can handle ACTION_VIEW for this URI.
                // Calling startActivity without a handler would throw ActivityNotFoundException.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent);
                } else {
                    // no browser available
                    Toast toast = Toast.makeText(this, R.string.no_browser_app, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void setUrl(String url) {
        // Recorded before loading so the open-browser action has a URL even before the WebView
        // reports one.
        lastUrl = url;
        WebViews.loadUrlFullFeatured(webView, url);
    }

}
