// Stand-in for Capacitor's Android runtime, which no registry here can build (see README).
package com.getcapacitor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class Plugin {
  Bridge bridge;
  private final HashMap<String, ArrayList<PluginCall>> listeners = new HashMap<>();

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public Bridge getBridge() {
    return bridge;
  }

  /** Keeps the call; each event under its eventName resolves it again. */
  @PluginMethod
  public void addListener(PluginCall call) {
    // Listeners are never removed in this stub, whereas Capacitor's Plugin also offers
    // removeAllListeners.
    listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
  }

  protected void handleOnDestroy() { }
}
