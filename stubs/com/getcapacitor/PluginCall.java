// Stand-in for Capacitor's Android runtime, which no registry here can build (see README).
package com.getcapacitor;

/** One call from the planner page: its arguments, and where its outcome goes. */
public class PluginCall {
  public interface Callback {
    void settled(JSObject result, String error);
  }

  private final JSObject data;
  private final Callback callback;

  public PluginCall(JSObject data, Callback callback) {
    this.data = data;
    this.callback = callback;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    callback.settled(result, null);
  }

  public void reject(String error) {
    callback.settled(null, error);
  }
}
