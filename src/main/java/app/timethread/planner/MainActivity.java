/*
 * Registers both native plugins before super.onCreate starts the bridge, so they are in place when
 * the web app loads.
 */
package app.timethread.planner;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SchoolSessionPlugin.class);
    registerPlugin(NotificationAccessPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
