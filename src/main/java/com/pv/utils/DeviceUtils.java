package com.pv.utils;

import android.os.Build;

/**
 * Contains assorted utilities for the device.
 */
public class DeviceUtils {
  /** True if the app is running on an emulator device. */
  public static boolean isEmulator() {
    // Only the exact model name "sdk" counts. Other emulator model names return false.
    return (Build.MODEL.equals("sdk"));
  }
}
