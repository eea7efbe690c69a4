package com.pv.twonkybeam.common;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Text helpers for addresses typed by the user or found on pages.
 */
public class Strings {
    /**
     * Turns typed text into a loadable address: surrounding blanks are dropped and text without a
     * scheme, or a host with a port ("127.0.0.1:8080/x", whose host Uri reads as the scheme), gets
     * "http://".
     */
    public static String normalizeUrl(String text) {
        // The text must not be null.
        String url = text.trim();
        if (Uri.parse(url).getScheme() == null || url.matches("[^/:?#]+:\\d+([/?#].*)?")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * @return the lower-case host of the URL without a leading "www.", or null when it has none;
     * a site's pages and its subdomains' hosts contain this form.
     */
    public static String normalize(String url) {
        // This goes through normalizeUrl first, so schemeless text such as "example.com/x" still
        // yields a host.
        String host = Uri.parse(normalizeUrl(url)).getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        host = host.toLowerCase(Locale.US);
        return host.startsWith("www.") ? host.substring(4) : host;
    }
}
