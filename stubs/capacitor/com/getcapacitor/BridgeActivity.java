/*
 * Stand-in for Capacitor's BridgeActivity (not the real library): makes the web view and the Bridge
 * around it, shows it and loads server.url from the app's assets/capacitor.config.json.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeActivity extends Activity {
  private Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    bridge = new Bridge(webView);
    setContentView(webView);
    try (InputStream input = getAssets().open("capacitor.config.json")) {
      ByteArrayOutputStream config = new ByteArrayOutputStream();
      input.transferTo(config);
      webView.loadUrl(new JSONObject(config.toString("UTF-8")).getJSONObject("server").getString("url"));
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("Unreadable capacitor.config.json", e);
    }
  }

  public Bridge getBridge() {
    return bridge;
  }
}
