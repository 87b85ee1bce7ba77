/*
 * Test helpers that imitate a device and the page's side of the Capacitor bridge, plus a runnable
 * example. install and makeHome shape what the shadow PackageManager resolves, and start drives
 * MainActivity through its lifecycle. call posts a message into the WebView's androidBridge
 * interface and waits for the matching answer, which result unpacks. call needs an activity from
 * start, since it reaches that activity's bridge WebView.
 */
package app.telledor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start example (README): plays the device, then sends the calls that index.html makes on load
 * and the tap, printing each answer that reaches the page and each activity started. Tests use its
 * helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
  /**
   * Incremented before use, so ids start at 1 and differ across every call in the run, which lets
   * call tell its answer apart from earlier ones.
   */
  private static int lastId;

  static PackageManager pm() {
    return RuntimeEnvironment.getApplication().getPackageManager();
  }

  /** Gives pkg the default icon and an activity pkg.name, labelled label, that answers MAIN with the category. */
  static IntentFilter install(String pkg, String name, String label, String category) throws Exception {
    // The class name joins the package and name, e.g. a.pkg and Second give a.pkg.Second.
    ComponentName c = new ComponentName(pkg, pkg + "." + name);
    shadowOf(pm()).setApplicationIcon(pkg, pm().getDefaultActivityIcon());
    shadowOf(pm()).addActivityIfNotPresent(c).nonLocalizedLabel = label;
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(category);
    // Added so the filter matches intents resolved for starting an activity, which Android treats
    // as carrying the default category.
    f.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(pm()).addIntentFilterForActivity(c, f);
    // Returned so makeHome can register the same filter as the preferred one.
    return f;
  }

  /** Starts MainActivity with a HOME intent, or from the app drawer, on a device with a WebView. */
  static ActivityController<MainActivity> start(boolean home) {
    PackageInfo webView = new PackageInfo();
    webView.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_LAUNCHER);
    // setup runs create, start, post-create, resume and visible, so the bridge and its WebView
    // exist on return.
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  /** Gives pkg a HOME activity and makes it the default Home app. */
  static void makeHome(String pkg) throws Exception {
    IntentFilter f = install(pkg, "Home", pkg, Intent.CATEGORY_HOME);
    // MATCH_CATEGORY_EMPTY with no alternatives set makes this component the default answer for
    // HOME.
    pm().addPreferredActivity(f, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(pkg, pkg + ".Home"));
  }

  /** Sends what the page's Capacitor.Plugins.Apps[method](options) sends; returns the answer that reaches the page. */
  static String call(MainActivity a, String method, String options) throws Exception {
    WebView w = a.getBridge().getWebView();
    // The quoted key and value are searched for, not the bare number, so id 1 cannot match an
    // answer for id 12.
    String id = "\"callbackId\":\"" + ++lastId + "\"";
    ((MessageHandler) shadowOf(w).getJavascriptInterface("androidBridge")).postMessage(
        "{" + id + ",\"pluginId\":\"Apps\",\"methodName\":\"" + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
    // The answer may come from another thread, so the main looper is drained and checked again
    // every 10 ms, up to about ten seconds, before failing.
    for (int n = 0; n < 1000; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(w).getLastEvaluatedJavascript();
      if (js != null && js.contains(id)) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("No answer to " + method);
  }

  /** The "data" or "error" object of an answer. */
  static JSONObject result(String answer) throws Exception {
    // The answer is a script wrapping one JSON object, and the span from the first '{' to the last
    // '}' is that object.
    JSONObject o = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
    // On success this returns the data object, which is null if absent; on failure it returns the
    // error object, whose message the tests read.
    return o.getBoolean("success") ? o.optJSONObject("data") : o.getJSONObject("error");
  }

  @Test
  public void run() throws Exception {
    // System properties drive the example: apps lists comma-separated pkg=label pairs, home names
    // a package to make the default, and tap names a package to launch, or home.
    String home = System.getProperty("home");
    for (String app : System.getProperty("apps", "").split(",")) {
      // An empty property splits into one empty entry, which is skipped; the label split keeps any
      // later '=', so x=a=b gets the label a=b.
      if (!app.isEmpty()) install(app.split("=")[0], "Main", app.split("=", 2)[1], Intent.CATEGORY_LAUNCHER);
    }
    if (home != null) makeHome(home);
    // With no other Home app the activity starts from a HOME intent; with one it starts from the
    // drawer.
    MainActivity a = start(home == null).get();
    String list = call(a, "list", "{}");
    System.out.println(list);
    JSONArray pkgs = new JSONArray();
    JSONArray apps = result(list).getJSONArray("apps");
    // Icons are requested for exactly the packages the list returned, as the page does.
    for (int i = 0; i < apps.length(); i++) pkgs.put(apps.getJSONObject(i).getString("pkg"));
    System.out.println(call(a, "icons", new JSONObject().put("pkgs", pkgs).toString()));
    System.out.println(call(a, "homeStatus", "{}"));
    String tap = System.getProperty("tap");
    if ("home".equals(tap)) System.out.println(call(a, "openHomeSettings", "{}"));
    else if (tap != null) System.out.println(call(a, "launch", new JSONObject().put("pkg", tap).toString()));
    // Drains every activity the calls started, in order.
    for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
      System.out.println("started: action=" + i.getAction() + " package=" + i.getPackage()
          + " component=" + i.getComponent() + " flags=0x" + Integer.toHexString(i.getFlags()));
    }
  }
}
