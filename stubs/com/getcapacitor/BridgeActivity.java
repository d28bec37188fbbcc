// Stand-in for Capacitor's Android runtime, which no registry here can build (see README).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;

/** The host activity: shows the planner's WebView and builds the bridge with the registered plugins. */
public class BridgeActivity extends Activity {
  private final ArrayList<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // In this stub the WebView loads no page, whereas Capacitor's BridgeActivity loads the app's
    // web content.
    WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView, pluginClasses);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  public void onDestroy() {
    bridge.destroy();
    super.onDestroy();
  }
}
