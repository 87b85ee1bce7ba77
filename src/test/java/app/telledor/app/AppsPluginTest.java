/*
 * Robolectric tests for the Apps plugin as the page reaches it: each test sends a bridge message
 * through Device.call and reads the data or error object that Device.result picks out. The fixture
 * installs four launcher activities across three packages, two of them in a.pkg, and starts
 * MainActivity from the app drawer. In that state this app counts as Home only because HOME
 * resolves to it. Home checks also read the static HomeCheck.sawHomeIntent, which outlives each
 * test and is cleared first.
 */
package app.telledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsPluginTest {
  private MainActivity app;

  @Before
  public void start() throws Exception {
    // Cleared before any activity starts, because a HOME intent seen in an earlier test would
    // otherwise still be counted here.
    HomeCheck.sawHomeIntent = false;
    Device.install("b.pkg", "Main", "beta", Intent.CATEGORY_LAUNCHER);
    Device.install("a.pkg", "Main", "Alpha", Intent.CATEGORY_LAUNCHER);
    // A second activity in a.pkg checks that the list shows a package once; the assertion expects
    // the Alpha label, not Zulu.
    Device.install("a.pkg", "Second", "Zulu", Intent.CATEGORY_LAUNCHER);
    Device.install("c.pkg", "Main", "Gamma", Intent.CATEGORY_LAUNCHER);
    app = Device.start(false).get();
  }

  private JSONObject call(String method, String options) throws Exception {
    return Device.result(Device.call(app, method, options));
  }

  @Test
  public void listGivesEachOtherAppOnceByLabelIgnoringCase() throws Exception {
    JSONObject res = call("list", "{}");
    assertEquals("[{\"pkg\":\"a.pkg\",\"label\":\"Alpha\"},{\"pkg\":\"b.pkg\",\"label\":\"beta\"},"
        + "{\"pkg\":\"c.pkg\",\"label\":\"Gamma\"}]", res.getJSONArray("apps").toString());
    // Five launcher entries are counted but only three are listed, so the extra a.pkg entry and
    // the one entry beyond the four installed are both dropped.
    assertEquals(5, res.getInt("seen"));
  }

  @Test
  public void iconsArePngDataUrlsOrEmpty() throws Exception {
    JSONObject icons = call("icons", "{\"pkgs\":[\"a.pkg\",\"no.such.app\"]}").getJSONObject("icons");
    assertTrue(icons.getString("a.pkg").startsWith("data:image/png;base64,iVBOR"));
    // An unknown package still gets a key, with an empty string, and a call without pkgs answers
    // with an empty map.
    assertEquals("", icons.getString("no.such.app"));
    assertEquals(0, call("icons", "{}").getJSONObject("icons").length());
  }

  @Test
  public void launchStartsTheAppInANewTaskOrRejects() throws Exception {
    call("launch", "{\"pkg\":\"c.pkg\"}");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("c.pkg.Main", started.getComponent().getClassName());
    // assertEquals compares the whole flag word, so NEW_TASK must be the only flag set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    assertEquals("No app given", call("launch", "{}").getString("message"));
    assertEquals("That app is not installed", call("launch", "{\"pkg\":\"no.such.app\"}").getString("message"));
  }

  @Test
  public void homeSettingsFallBackToSettingsThenReject() throws Exception {
    call("openHomeSettings", "{}");
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    // From here, intents that resolve to nothing fail to start, so both the Home settings screen
    // and the general settings screen fail and the call rejects.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals("Could not open settings", call("openHomeSettings", "{}").getString("message"));
    // Registering only the general settings screen shows the fallback order: Home settings still
    // fails, then Settings.ACTION_SETTINGS starts.
    shadowOf(Device.pm()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), new ResolveInfo());
    call("openHomeSettings", "{}");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_SETTINGS, started.getAction());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
  }

  @Test
  public void homeStatusFollowsTheDefaultHomeApp() throws Exception {
    assertTrue(call("homeStatus", "{}").getBoolean("isHome")); // HOME resolves to this app
    Device.makeHome("other.home");
    // A HOME intent arrives, yet isHome stays false because the preferred default is now
    // other.home.
    app.onNewIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    assertFalse(HomeCheck.isHome(app)); // another default wins over a HOME intent
    // Holding ROLE_HOME outranks the other default.
    shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
    shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
    assertTrue(HomeCheck.isHome(app));
  }

  @Test
  public void aHomeIntentCountsWhileOnlyTheChooserAnswers() throws Exception {
    Device.install("other.home", "Home", "Other", Intent.CATEGORY_HOME);
    shadowOf(Device.pm()).setShouldShowActivityChooser(true); // two Home apps, no default: "android" answers
    assertFalse(HomeCheck.isHome(app));
    assertTrue(HomeCheck.isHome(Device.start(true).get())); // a HOME intent at start
    // Cleared because the second activity's start set the shared flag; the new intent must set it
    // again on its own.
    HomeCheck.sawHomeIntent = false;
    app.onNewIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    assertTrue(HomeCheck.isHome(app));
  }
}
