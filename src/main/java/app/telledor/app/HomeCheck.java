package app.telledor.app;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

/**
 * Checks whether this app is the Home app: it holds the HOME role (API 29+), it is the default
 * HOME activity, or it has been started with a HOME intent while no other Home app is the default.
 */
public final class HomeCheck {
  private HomeCheck() {}

  /** Set true once the activity is started with a HOME category intent; stays true for the
   *  lifetime of the process. */
  public static volatile boolean sawHomeIntent = false;

  /**
   * A null intent or one without the HOME category leaves the flag unchanged.
   */
  public static void note(Intent i) {
    if (i != null && i.hasCategory(Intent.CATEGORY_HOME)) sawHomeIntent = true;
  }

  public static boolean isHome(Context c) {
    try {
      // The role API exists only from API 29; any failure here falls through to the checks below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        RoleManager rm = (RoleManager) c.getSystemService(Context.ROLE_SERVICE);
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && rm.isRoleHeld(RoleManager.ROLE_HOME)) return true;
      }
    } catch (Throwable ignored) {}
    String other = null;
    try {
      Intent h = new Intent(Intent.ACTION_MAIN);
      h.addCategory(Intent.CATEGORY_HOME);
      ResolveInfo ri = c.getPackageManager().resolveActivity(h, PackageManager.MATCH_DEFAULT_ONLY);
      if (ri != null && ri.activityInfo != null) {
        String p = ri.activityInfo.packageName;
        if (c.getPackageName().equals(p)) return true;
        // A result from "android" or a com.android.internal package does not count as another Home
        // app.
        if (p != null && !p.equals("android") && !p.startsWith("com.android.internal")) other = p;
      }
    } catch (Throwable ignored) {}
    // The flag alone is not enough, because another app may have become the default since.
    return sawHomeIntent && other == null; // started as a Home activity, and no other Home app is the default
  }
}
