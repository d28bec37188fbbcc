/*
 * Robolectric tests that build the real MainActivity and drive its bridge the way the planner page
 * would: they confirm both plugins are registered, check NotificationAccess.check against the
 * shadow notification switch, and check openSettings against the next started activity. The call
 * helper is shared with SchoolSessionPluginTest.
 */
package app.timethread.planner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit makes a new test instance per method, so each test gets a fresh activity; setup() runs
   * it through create, start and resume, so the bridge exists.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  /** Calls a plugin as the planner page does; the list gets each outcome, a result's JSON or an error. */
  static List<String> call(MainActivity activity, String plugin, String method, String... args) {
    JSObject data = new JSObject();
    for (int i = 0; i < args.length; i += 2) data.put(args[i], args[i + 1]);
    List<String> outcomes = new ArrayList<>();
    // The bridge here invokes the method synchronously, so the list already holds the answer on
    // return unless the plugin keeps the call pending; a listener call can gain more entries
    // later.
    activity.getBridge().callPluginMethod(plugin, method,
      new PluginCall(data, (result, error) -> outcomes.add(error != null ? error : result.toString())));
    return outcomes;
  }

  @Test
  public void startsWithBothPluginsOnItsBridge() {
    assertEquals(List.of("{\"enabled\":true}"), call(activity, "NotificationAccess", "check"));
    // With no url or sessionId, open gets SchoolSession's own rejection instead of "Not
    // implemented", which proves the plugin is registered.
    assertEquals(List.of("Invalid school connection"), call(activity, "SchoolSession", "open"));
  }

  @Test
  public void checkFollowsTheNotificationSwitch() {
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertEquals(List.of("{\"enabled\":false}"), call(activity, "NotificationAccess", "check"));
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    assertEquals(List.of("{\"enabled\":true}"), call(activity, "NotificationAccess", "check"));
  }

  @Test
  public void openSettingsStartsThisAppsNotificationSettings() {
    assertEquals(List.of("{}"), call(activity, "NotificationAccess", "openSettings"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
    assertEquals("app.timethread.planner", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }
}
