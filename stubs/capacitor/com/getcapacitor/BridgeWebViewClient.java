/*
 * Stand-in for Capacitor's BridgeWebViewClient (not the real library): a plain WebViewClient.
 */
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
  public BridgeWebViewClient(Bridge bridge) {
  }
}
