/*
 * Maps a URL to a MIME type string. It uses a fixed marker for "uuid:" identifiers and otherwise
 * looks at the file extension of the URL's path, returning null when nothing matches.
 */
package com.pv.twonkybeam;

import android.net.Uri;

public class MimeTypeResolver {

    public static String getMimeType(String url) {
        String mimeType = null;
        
        if (url.startsWith("uuid:")) {
            mimeType = "dlna_objectid_mime_type";
        } else {
            String path = Uri.parse(url).getPath();
            
            if (path != null) {
                // Lowercasing makes the extension checks case-insensitive.
                path = path.toLowerCase();
                if (path.endsWith(".mp3")) {
                    mimeType = "audio/mp3";
                } else if (   path.endsWith(".mp4")
                           || path.endsWith(".3gp")
                           || path.endsWith(".m4v")
                           || path.endsWith(".3g2")) {
                    mimeType = "video/mp4";
                } else if (path.endsWith(".m4a")) {
                    mimeType = "audio/mp4";
                } else if (path.endsWith(".wmv")) {
                    mimeType = "video/x-ms-wmv";
                } else if (path.endsWith(".wma")) {
                    mimeType = "audio/x-ms-wma";
                } else if (path.endsWith(".asf")) {
                    mimeType = "video/x-ms-asf";
                } else if (path.endsWith(".bmp")) {
                    mimeType = "image/bmp";
                } else if (path.endsWith(".gif")) {
                    mimeType = "image/gif";
                } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                    mimeType = "image/jpeg";
                } else if (path.endsWith(".png")) {
                    mimeType = "image/png";
                } else if (path.endsWith(".mov")) {
                    mimeType = "video/quicktime";
                } else if (path.endsWith(".m3u8")) {
                    mimeType = "application/x-mpegurl";
                } else if (path.indexOf(".ism") != -1) {
                    mimeType = "video/mpeg";
                } else if (path.indexOf(".tts") != -1 || path.indexOf(".m2ts") != -1 || path.indexOf(".mts") != -1) {
                    mimeType = "video/vnd.dlna.mpeg-tts";
                } else if (path.indexOf(".ts") != -1 || path.indexOf(".m2t") != -1) {
                    mimeType = "video/mpeg";
                } else if (path.indexOf(".mkv") != -1) {
                    mimeType = "video/x-matroska";
                }
            }
        }
        return mimeType;
    }
}
