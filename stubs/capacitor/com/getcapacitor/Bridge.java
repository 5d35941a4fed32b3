/*
 * Stand-in for Capacitor's Bridge (not the real library): holds the web view that BridgeActivity shows.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
  private final WebView webView;

  public Bridge(WebView webView) {
    this.webView = webView;
  }

  public void setWebViewClient(BridgeWebViewClient client) {
    webView.setWebViewClient(client);
  }
}
