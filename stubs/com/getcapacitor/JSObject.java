// Stand-in for Capacitor's Android runtime, which no registry here can build (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException error) {
      // Capacitor's JSObject ignores this exception; this stub throws instead.
      throw new RuntimeException(error);
    }
    return this;
  }

  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }
}
