/*
 * Exposes two calls to JavaScript under the plugin name NotificationAccess: check reports whether
 * this app may currently post notifications, and openSettings opens the system screen where the
 * user changes that.
 */
package app.timethread.planner;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NotificationAccess")
public class NotificationAccessPlugin extends Plugin {
  @PluginMethod
  public void check(PluginCall call) {
    NotificationManager manager =
      (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    // Resolves with a single boolean field, so the page gets {"enabled":true} or
    // {"enabled":false}.
    call.resolve(new JSObject().put("enabled", manager.areNotificationsEnabled()));
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    // From Android 13 the switch there needs POST_NOTIFICATIONS in the manifest.
    getActivity().startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName()));
    // Resolves once the screen is started, not when the user returns, so the page must call check
    // again to see any change.
    call.resolve();
  }
}
