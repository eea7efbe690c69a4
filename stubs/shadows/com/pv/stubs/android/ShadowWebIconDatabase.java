package com.pv.stubs.android;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's WebView icon database, which the host has no WebView provider for: one
 * database, whose open makes the folder it is given and keeps it. The browser only opens it.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

    private static final WebIconDatabase database = new WebIconDatabase() {
        private File folder;

        @Override
        public void open(String path) {
            folder = new File(path);
            folder.mkdirs();
        }

        @Override
        public void close() {
            folder = null;
        }

        @Override
        public void removeAllIcons() {
        }

        @Override
        public void requestIconForPageUrl(String url, IconListener listener) {
        }

        @Override
        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
        }

        @Override
        public void retainIconForPageUrl(String url) {
        }

        @Override
        public void releaseIconForPageUrl(String url) {
        }
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        return database;
    }
}
