/*
 * Exposes the installed apps to the web layer as a Capacitor plugin named Apps. The list and icons
 * methods each do their PackageManager work on a new thread and resolve or reject from there.
 * Package names returned by list are the keys that icons and launch take. homeStatus defers to
 * HomeCheck, and openHomeSettings sends the user to Android settings so they can change the
 * default Home app.
 */
package app.telledor.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lets the web launcher show every installed app and open one. */
@CapacitorPlugin(name = "Apps")
public class AppsPlugin extends Plugin {

  /** The app's icon as a 96px PNG data URL. */
  private String iconData(Drawable d) {
    int size = 96;
    Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    // Bounds set to the full bitmap make the drawable scale to 96x96 and fill it when drawn.
    d.setBounds(0, 0, size, size);
    d.draw(c);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    // The PNG bytes are already in the stream, so the bitmap's memory can be released before
    // encoding.
    bmp.recycle();
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  @PluginMethod
  public void list(final PluginCall call) {
    // Runs off the main thread and catches everything, so a failure rejects the call instead of crashing.
    new Thread(() -> {
      try {
        final Context ctx = getContext();
        final PackageManager pm = ctx.getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN, null);
        q.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> found = pm.queryIntentActivities(q, 0);
        List<JSObject> items = new ArrayList<>();
        // A package with several launcher activities keeps only its first activity's label. This
        // app's own package is never listed.
        List<String> seen = new ArrayList<>();
        for (ResolveInfo ri : found) {
          String pkg = ri.activityInfo.packageName;
          if (pkg.equals(ctx.getPackageName()) || seen.contains(pkg)) continue;
          seen.add(pkg);
          JSObject o = new JSObject();
          o.put("pkg", pkg);
          o.put("label", String.valueOf(ri.loadLabel(pm)));
          items.add(o);
        }
        // Labels compare ignoring case, so "camera" sorts before "Clock". A missing label sorts as
        // an empty string, which comes first.
        Collections.sort(items, (x, y) -> x.getString("label", "").compareToIgnoreCase(y.getString("label", "")));
        JSArray arr = new JSArray();
        for (JSObject o : items) arr.put(o);
        JSObject res = new JSObject();
        res.put("apps", arr);
        // This count is taken before packages are deduplicated or this app is dropped. One package
        // with two launcher activities adds 2 here but only 1 entry to apps.
        res.put("seen", found.size()); // how many launcher activities Android returned
        call.resolve(res);
      } catch (Throwable t) {
        call.reject("Could not read the app list: " + t);
      }
    }).start();
  }

  /** The icon of every package in `pkgs`, as a map of package -> PNG data URL, read off the main
   *  thread with one PackageManager. */
  @PluginMethod
  public void icons(final PluginCall call) {
    // The array is read on the calling thread. A missing pkgs leaves the loop unrun and resolves
    // an empty icons map.
    final JSArray pkgs = call.getArray("pkgs");
    new Thread(() -> {
      try {
        final PackageManager pm = getContext().getPackageManager();
        JSObject map = new JSObject();
        for (int i = 0; pkgs != null && i < pkgs.length(); i++) {
          String pkg = pkgs.getString(i);
          try {
            map.put(pkg, iconData(pm.getApplicationIcon(pkg)));
          } catch (Throwable e) {
            // A package whose icon cannot be loaded, for example one no longer installed, maps to
            // an empty string. One bad package therefore does not reject the whole call.
            map.put(pkg, "");
          }
        }
        JSObject res = new JSObject();
        res.put("icons", map);
        call.resolve(res);
      } catch (Throwable t) {
        call.reject("Could not read icons: " + t);
      }
    }).start();
  }

  @PluginMethod
  public void launch(PluginCall call) {
    String pkg = call.getString("pkg");
    if (pkg == null) { call.reject("No app given"); return; }
    Intent i = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
    // getLaunchIntentForPackage returns null when the package has no launchable activity, as well
    // as when it is not installed.
    if (i == null) { call.reject("That app is not installed"); return; }
    // The flag lets the target app start in its own task, away from this app's task.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  /** Reports whether this app is the Home app. */
  @PluginMethod
  public void homeStatus(PluginCall call) {
    JSObject res = new JSObject();
    res.put("isHome", HomeCheck.isHome(getContext()));
    call.resolve(res);
  }

  @PluginMethod
  public void openHomeSettings(PluginCall call) {
    try {
      // If the Home settings screen cannot be started, the general settings screen is tried. The
      // call is rejected only when both fail.
      Intent i = new Intent(Settings.ACTION_HOME_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
      return;
    } catch (Throwable ignored) {}
    try {
      Intent i = new Intent(Settings.ACTION_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Throwable t) {
      call.reject("Could not open settings");
    }
  }
}
