package com.welnolin.mobidem.client.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.welnolin.mobidem.client.BuildConfig;

import java.io.File;

/**
 * Device checks run at start-up (SplashScreenActivity); any hit blocks the app.
 */
public class SecurityUtils {

  /** Where su binaries (and the classic Superuser app) are found on rooted devices. */
  private static final String[] SU_PATHS = {
      "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
      "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
      "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
  };

  /** Root managers that are only installed on rooted devices. */
  private static final String[] ROOT_PACKAGES = {
      "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
      "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su"
  };

  private SecurityUtils() {
  }

  /**
   * Rooted when the system was built with test keys, a su binary exists or a root manager is
   * installed.
   */
  public static boolean isDeviceRooted(Context context) {
    String buildTags = Build.TAGS;
    if (buildTags != null && buildTags.contains("test-keys")) {
      return true;
    }
    for (String path : SU_PATHS) {
      if (new File(path).exists()) {
        return true;
      }
    }
    PackageManager packageManager = context.getPackageManager();
    for (String packageName : ROOT_PACKAGES) {
      try {
        packageManager.getPackageInfo(packageName, 0);
        return true;
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    }
    return false;
  }

  /**
   * Emulator when the Build fields carry the values of the SDK emulators or Genymotion.
   */
  public static boolean isEmulator() {
    String fingerprint = valueOf(Build.FINGERPRINT);
    String model = valueOf(Build.MODEL);
    String product = valueOf(Build.PRODUCT);
    String hardware = valueOf(Build.HARDWARE);
    return fingerprint.startsWith("generic")
        || fingerprint.startsWith("unknown")
        || model.contains("google_sdk")
        || model.contains("Emulator")
        || model.contains("Android SDK built for")
        || valueOf(Build.MANUFACTURER).contains("Genymotion")
        || (valueOf(Build.BRAND).startsWith("generic") && valueOf(Build.DEVICE).startsWith("generic"))
        || product.equals("google_sdk")
        || product.startsWith("sdk_gphone")
        || hardware.contains("goldfish")
        || hardware.contains("ranchu");
  }

  /**
   * Debug build: a debug BuildConfig or an application flagged debuggable.
   */
  public static boolean isInDebugMode() {
    if (BuildConfig.DEBUG) {
      return true;
    }
    Application application = currentApplication();
    return application != null
        && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * Developer options switched on in the system settings.
   */
  public static boolean isDeveloperModeEnabled(Context context) {
    return Settings.Global.getInt(context.getContentResolver(),
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
  }

  private static String valueOf(String buildField) {
    return buildField != null ? buildField : "";
  }

  /**
   * isInDebugMode() takes no context, so the running application is asked from the framework.
   */
  private static Application currentApplication() {
    try {
      return (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }
}
