/*
 * Turns an incoming intent into URI strings and one MIME type for the BrowseTask result. runTask
 * gathers stream URIs according to the action and passes each through resolve(), which swaps a
 * media store content URI for its file URI. The type then comes from the intent, the content
 * resolver or the first URI's extension. A run that yields no URI throws.
 */
package com.pv.handler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.pv.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a shared (SEND, SEND_MULTIPLE) or VIEW intent to the URIs it carries and their MIME
 * type. A shared text yields the web links in it, typed text/html; a content URI of the media
 * store yields the file it names.
 */
public class IntentBrowseTask extends BrowseTask {

    private static final String TAG = "IntentBrowseTask";

    private static final Pattern WEB_LINK = Pattern.compile("https?://\\S+");

    private final Intent intent;

    private final Context context;

    public IntentBrowseTask(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    protected void runTask() throws Exception {
        List<Uri> streams = new ArrayList<Uri>();
        String action = intent.getAction();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // A SEND_MULTIPLE intent without a stream list leaves streams empty, and the task then
            // fails at the end.
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null)
                streams.addAll(list);
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                streams.add(stream);
            } else {
                // The text is scanned only when SEND carries no stream; null text is matched as an
                // empty string and gives no links.
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                Matcher m = WEB_LINK.matcher(text == null ? "" : text);
                while (m.find())
                    getUris().add(m.group());
                // Setting text/html here makes the later type lookup skip, because it runs only
                // while the MIME type is still null.
                if (!getUris().isEmpty())
                    setMimeType("text/html");
            }
        } else if (intent.getData() != null) {
            // Any other action, such as VIEW, uses the intent's data URI, if it has one.
            streams.add(intent.getData());
        }

        // The intent's own type wins. Otherwise the first content URI whose resolver reports a
        // type supplies it, and later URIs are not asked.
        String type = intent.getType();
        for (Uri uri : streams) {
            if (type == null && "content".equals(uri.getScheme()))
                type = context.getContentResolver().getType(uri);
            getUris().add(resolve(uri));
        }
        if (getMimeType() == null) {
            if (type == null && !getUris().isEmpty())
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(getUris().get(0)));
            setMimeType(type);
        }
        // Reached with an empty list when a SEND text held no link or no stream was present.
        if (getUris().isEmpty())
            throw new Exception("Intent contents could not be extracted: " + intent);
    }

    /** A media store content URI becomes the file it names; any other URI stays as it is. */
    private String resolve(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Asks only for the DATA column. A null cursor, no row or a null path falls
                // through and returns the URI unchanged, and so does a failed query, after it is
                // logged.
                cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                    return Uri.fromFile(new java.io.File(cursor.getString(0))).toString();
            } catch (Exception e) {
                Logger.warn(TAG, "no file for " + uri, e);
            } finally {
                // The cursor is closed on every path, including the early return of the file URI.
                if (cursor != null)
                    cursor.close();
            }
        }
        return uri.toString();
    }
}
