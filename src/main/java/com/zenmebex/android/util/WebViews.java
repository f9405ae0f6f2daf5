/*
 * Helpers that set up WebViews and load either HTML fragments or URLs into them. HTML is wrapped
 * in a word-breaking div and loaded against the app's asset folder, so the base.css link resolves
 * to a bundled stylesheet. URL loading instead installs the app's own WebViewClient and sends its
 * headers with the request.
 */
package com.zenmebex.android.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.zenmebex.android.widget.WebViewClient;

public class WebViews {
    final static String BASE_STYLES_LINK = "<link rel='stylesheet' type='text/css' href='base.css' />";

    public static WebView setupWebView(Activity act, int id) {
        WebView webView = (WebView) act.findViewById(id);
        setupWebView(webView);
        return webView;
    }

    public static void setupWebView(WebView webView) {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(webView.getResources().getColor(android.R.color.black));
    }

    public static void displayFragment(com.zenmebex.android.Activity act, WebView webView, String content) {
        // The activity's gathering design adds its fragment styles before the content is wrapped
        // and loaded.
        displayContent(webView, act.getGatheringDesign().prependFragmentStyles(content));
    }

    public static void displayContent(Activity act, int id, String content) {
        WebView webView = setupWebView(act, id);
        displayContent(webView, content);
    }

    public static void displayContent(WebView webView, String content) {
        // Long words and URLs wrap instead of widening the page past the view.
        String formatted = "<div style='word-wrap:break-word;'>" + content + "</div>";
        webView.loadDataWithBaseURL("file:///android_asset/", BASE_STYLES_LINK + formatted, "text/html", "UTF-8", null);
    }

    public static void loadUrlFullFeatured(WebView webView, String url) {
        // A null or empty URL does nothing: no client is installed and nothing loads.
        if (!TextUtils.isEmpty(url)) {
            WebViewClient client = new WebViewClient(webView);
            webView.setWebViewClient(client);
            webView.loadUrl(url, client.getHeaders());
        }
    }

}
