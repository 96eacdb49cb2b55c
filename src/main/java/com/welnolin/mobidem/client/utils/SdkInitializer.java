package com.welnolin.mobidem.client.utils;

import android.app.Activity;

/**
 * Activates the capture SDK for an activity once the camera permission is granted. Made in a field
 * initializer, so it only keeps the activity until initialize() is called from onCreate.
 */
public class SdkInitializer {

  private final Activity activity;

  public SdkInitializer(Activity activity) {
    this.activity = activity;
  }

  /**
   * Activates at once when the camera is granted; otherwise asks for it and activates in
   * onPermissionRequestResult.
   */
  public void initialize() {
    if (SdkUtils.INSTANCE.checkAndRequestPermissions(activity)) {
      SdkUtils.INSTANCE.initSdk(activity);
    }
  }

  /**
   * @return true when the result was the camera request made by initialize(), which is then
   * consumed here
   */
  public boolean onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != SdkUtils.REQUEST_PERMISSIONS) {
      return false;
    }
    if (SdkUtils.INSTANCE.verifyPermissions(permissions, grantResults)) {
      SdkUtils.INSTANCE.initSdk(activity);
    }
    return true;
  }
}
