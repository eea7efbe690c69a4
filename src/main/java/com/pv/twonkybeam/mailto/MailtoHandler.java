/*
 * Detects mailto: URLs and turns them into an ACTION_SEND email intent started from the given
 * activity. handleMailtoUrl parses the URL with MailTo, builds the intent through
 * createMailIntent, and reports whether an activity was started. A parse failure, or a missing
 * recipient or subject, makes it return false.
 */
package com.pv.twonkybeam.mailto;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.text.TextUtils;

import com.pv.twonkybeam.log.Logger;

import android.net.ParseException;

public class MailtoHandler {

    private static final String logTag = MailtoHandler.class.getSimpleName();

    public static boolean isMailtoUrl(String url) {
        Logger.verbose(logTag, "isEmailUrl: " + url);
        boolean validUrl = false;
        if (TextUtils.isEmpty(url)) {
            Logger.verbose(logTag, "empty url, returning false");
        } else {
            // Leading and trailing whitespace is ignored, but the prefix check is case-sensitive:
            // ' mailto:x' is accepted and 'MAILTO:x' is not.
            validUrl = url.trim().startsWith("mailto:");
        }
        return validUrl;
    }

    public static boolean handleMailtoUrl(Activity activity, String url) {
        Logger.verbose(logTag, "handleEmailUrl: " + url);
        boolean urlHandled = false;

        try {
            MailTo parser = MailTo.parse(url);
            Intent mailIntent = createMailIntent(parser);
            if (mailIntent == null) {
                Logger.verbose(logTag, "intent null, returning false");
            } else {
                Logger.verbose(logTag, "created intent: " + mailIntent.toString());
                activity.startActivity(mailIntent);
                Logger.verbose(logTag, "done, returning true");
                urlHandled = true;
            }
        } catch (ParseException e) {
            // A URL that cannot be parsed leaves urlHandled false, so the caller can fall back to
            // other handling.
            Logger.warn(logTag, "Error parsing mailto: URL: " + e.getMessage());
        }

        return urlHandled;
    }

    private static Intent createMailIntent(MailTo parser) {
        
        Intent intent = null;

        if (parser == null) {
            Logger.error(logTag, "parser null");
        } else {
            Logger.verbose(logTag, "createMailIntent: " + parser.toString());
            intent = new Intent(Intent.ACTION_SEND);

            String toList = parser.getTo();
            Logger.verbose(logTag, toList);
            // Both a recipient list and a subject are required. Missing either yields a null
            // intent, so the caller starts nothing.
            if (TextUtils.isEmpty(toList)) {
                Logger.error(logTag, "address list null");
                intent = null;
            } else {
                String[] addresses = toList.split(",\\s*"); // recipients are separated by commas (MailTo adds ", " before a "to" header's)
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                String subject = parser.getSubject();
                if (TextUtils.isEmpty(subject)) {
                    Logger.error(logTag, "subject null");
                    intent = null;
                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // The message/rfc822 type limits the choice of handlers to apps that accept
                    // email messages.
                    intent.setType("message/rfc822");
                }
            }
        }
        return intent;
    }
}
