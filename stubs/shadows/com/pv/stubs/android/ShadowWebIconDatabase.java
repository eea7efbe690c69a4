package com.pv.stubs.android;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the WebView provider's icon database, which the host lacks (its WebViewFactory has no
 * provider). As on the platform since Android 4.3, the database only keeps the folder it was opened on and
 * answers no icon requests: pages' icons reach the app through WebChromeClient.onReceivedIcon.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    private static final WebIconDatabase database = new WebIconDatabase() {
        private String path;

        @Override
        public void open(String path) {
            this.path = path;
        }

        @Override
        public void close() {
            path = null;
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
