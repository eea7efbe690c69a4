package com.pv.stubs.android;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stands in for the installed package's signing certificate, which every package on a device has and the
 * host's package manager leaves out: asked with GET_SIGNATURES, a package without signatures gets one,
 * made from its name.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            // The signature bytes are the package name's bytes, not an encoded certificate. Code
            // that parses this signature as an X.509 certificate, for example to get a public key,
            // fails here, where on a device it succeeds.
            info.signatures = new Signature[] { new Signature(packageName.getBytes()) };
        }
        return info;
    }
}
