// Stand-in for Capacitor's Android runtime, which no registry here can build (see README).
package com.getcapacitor;

import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/** Holds one instance of each plugin, keyed by its name, and runs the planner page's calls on them. */
public class Bridge {
  private final BridgeActivity activity;
  private final WebView webView;
  private final HashMap<String, Plugin> plugins = new HashMap<>();

  Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new RuntimeException(error);
      }
    }
  }

  public BridgeActivity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  /** The JavaScript bridge's part: the planner page calls pluginName.methodName(data). */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try {
      if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException error) {
      // Rejected below.
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject("Not implemented: " + pluginName + "." + methodName);
      return;
    }
    try {
      // This stub invokes the method at once on the caller's thread, whereas Capacitor queues
      // plugin calls onto its own background handler thread.
      method.invoke(plugin, call);
    } catch (ReflectiveOperationException error) {
      throw new RuntimeException(error);
    }
  }

  void destroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
