/*
 * Robolectric tests of MainActivity's own start-up: which plugin and URL the bridge loads, and the
 * WebView background for day and night. They also check whether its app tasks are kept out of
 * recents, depending on Home status. The static HomeCheck.sawHomeIntent is cleared before each
 * test, since it outlives activities.
 */
package app.telledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before
  public void forgetHomeIntent() {
    HomeCheck.sawHomeIntent = false;
  }

  @Test
  public void startLoadsTheAppWithTheAppsPluginOnTheDayOrNightBackground() {
    MainActivity a = Device.start(false).get();
    WebView w = a.getBridge().getWebView();
    assertNotNull(a.getBridge().getPlugin("Apps"));
    assertEquals(a.getBridge().getAppUrl(), shadowOf(w).getLastLoadedUrl());
    assertEquals(Color.parseColor("#FAF7FF"), shadowOf(w).getBackgroundColor());
    // The night qualifier applies only to activities created afterwards, so a fresh one is started
    // to see the dark color.
    RuntimeEnvironment.setQualifiers("+night");
    assertEquals(Color.parseColor("#14101D"), shadowOf(Device.start(false).get().getBridge().getWebView()).getBackgroundColor());
  }

  @Test
  public void appTasksLeaveRecentsWhileHomeAndComeBackWhenNot() throws Exception {
    ActivityController<MainActivity> c = Device.start(true);
    ActivityManager.AppTask task = ShadowAppTask.newInstance();
    shadowOf((ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
    // Pause and resume make the activity check Home status again with the fake task in place;
    // having started from HOME, it hides the task from recents.
    c.pause().resume();
    assertTrue(shadowOf(task).isExcludedFromRecents());
    Device.makeHome("com.other.home");
    // Once another default is set, a HOME intent alone no longer counts as Home, so the task
    // returns to recents.
    c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    assertFalse(shadowOf(task).isExcludedFromRecents());
  }
}
