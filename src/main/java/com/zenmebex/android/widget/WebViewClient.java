/*
 * Web view client that turns on JavaScript for its view and shows an inline HTML error page when a
 * load fails. It also reloads each link the page navigates to itself, so that an Authorization
 * bearer header can be attached when an authenticated identification is present.
 */
package com.zenmebex.android.widget;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenmebex.android.Identification;
import com.zenmebex.android.util.WebViews;

import java.util.HashMap;
import java.util.Map;

public class WebViewClient extends android.webkit.WebViewClient {
  /**
   * Null when built with the one-argument constructor, in which case no Authorization header is
   * ever sent.
   */
  Identification identification;

  @SuppressLint("SetJavaScriptEnabled")
  public WebViewClient(WebView webView) {
    WebSettings webViewSettings = webView.getSettings();
    webViewSettings.setJavaScriptEnabled(true);
  }

  public WebViewClient(WebView webView, Identification identification) {
    this(webView);
    this.identification = identification;
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // Only the error code is shown to the user; description and failingUrl are unused.
    String errorMessage = "<h2 style=\"font-size: 1.2em; font-weight: bold; margin: 10px\">" +
        "Web page not available.</h2>" +
        "<p style=\"margin: 10px\">Please check your internet connection and try again.  " +
        "Error Code: " + errorCode + "</p>";
    WebViews.displayContent(view, errorMessage);
  }

  @Override
  public void onLoadResource(WebView view, String url) {
  }

  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning true tells the WebView that this client has already started the load, with the
    // headers.
    view.loadUrl(url, getHeaders());
    return true;
  }

  /**
   * Builds a new map on each call, empty unless authenticated; for example, the token xyz gives
   * Authorization: Bearer xyz.
   */
  public Map<String, String> getHeaders() {
    Map<String, String> map = new HashMap<String, String>();
    if(identification != null && identification.isAuthenticated()) {
      map.put("Authorization", "Bearer " + identification.getAccessToken());
    }
    return map;
  }
}
