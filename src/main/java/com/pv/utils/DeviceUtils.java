package com.pv.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Contains assorted utilities for the device.
 */
public class DeviceUtils {
  /** True if the app is running on an emulator device. */
  public static boolean isEmulator() {
    // Any model name containing "sdk" (case-insensitive) counts as an emulator.
    return (Build.MODEL.toLowerCase(Locale.ROOT).contains("sdk"));
  }
}
