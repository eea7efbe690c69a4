package com.pv.stubs.android;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stands in for the device's ANDROID_ID, which every device has and the host's settings leave unset: the
 * first read makes one (64-bit hex) from the build fingerprint and keeps it.
 */
@Implements(value = Settings.Secure.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSecure {
    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        String value = ShadowSettings.ShadowSecure.getString(resolver, name);
        if (value == null && Settings.Secure.ANDROID_ID.equals(name)) {
            value = String.format("%016x", (long) Build.FINGERPRINT.hashCode() * 0x9E3779B97F4A7C15L);
            ShadowSettings.ShadowSecure.putString(resolver, name, value);
        }
        return value;
    }
}
