package app.telledor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which sets up the bridge.
    registerPlugin(AppsPlugin.class);
    HomeCheck.note(getIntent()); // before super, so the launch intent is recorded first
    super.onCreate(savedInstanceState);
    // Give the WebView the app's background colour for the current day/night mode.
    try {
      // Runs after super.onCreate so the bridge and WebView exist; on failure the default
      // background stays.
      boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
          == Configuration.UI_MODE_NIGHT_YES;
      getBridge().getWebView().setBackgroundColor(Color.parseColor(night ? "#14101D" : "#FAF7FF"));
    } catch (Throwable ignored) {}
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rechecked on each resume, since the default Home app may have changed meanwhile.
    applyRecentsRule();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // HOME intents sent to the running activity arrive here, not through getIntent.
    HomeCheck.note(intent);
    applyRecentsRule();
  }

  /** Hides the app's tasks from Recents while it is the Home app, and shows them again otherwise. */
  private void applyRecentsRule() {
    try {
      boolean isHome = HomeCheck.isHome(this);
      ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      for (ActivityManager.AppTask t : am.getAppTasks()) t.setExcludeFromRecents(isHome);
    } catch (Throwable ignored) {}
  }
}
