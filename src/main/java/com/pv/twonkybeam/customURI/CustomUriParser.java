/*
 * Turns incoming Android intents and custom-scheme strings into CustomUriAction objects, and
 * finishes actions that point at a media server asynchronously. getActionFromIntent picks a branch
 * by intent action. The string parsers (extractTwonkyUri, extractCustomUriParams,
 * extractSeekParams, extractCallbackParams) all change and return the action they are given.
 * Actions left PENDING with a server udn are finished by getExternalContentBookmark: it looks up a
 * bookmark at once if the server is already listed, or waits for discovery through
 * ServerDiscoveryObserver. Local intents go through getLocalContentUris and BeamInfoObserver, and
 * results reach the caller only through the listener's onCustomUriStart or onCustomUriEnd. The
 * three bookmark helpers each create a native control-point context, move it, read one string and
 * delete any context they created.
 */
package com.pv.twonkybeam.customURI;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.pv.handler.BrowseTask;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.task.Task;
import com.pv.task.TaskObserver;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.BrowserActivity;
import com.pv.twonkybeam.CustomUriActionListener;
import com.pv.twonkybeam.MimeTypeResolver;
import com.pv.twonkybeam.common.IntentExtras;
import com.pv.twonkybeam.common.VideoUrlFetcher;
import com.pv.twonkybeam.customURI.CustomUriAction.CustomUriStatus;
import com.pv.twonkybeam.customURI.CustomUriAction.CustomUriType;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.devices.Devices;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomUriParser {

    private static final String TAG = CustomUriParser.class.getSimpleName();

    /**
     * Set by getLocalContentUris and getExternalContentBookmark from their listener argument. The
     * worker thread started by getExternalContentBookmark reads this field when it reports. A
     * later call on the same parser therefore changes where a lookup that is still running sends
     * its callbacks.
     */
    private CustomUriActionListener listener = null;

    /*
     * Example: beam.example://player?startPosInMs=38286
     */
    public static CustomUriAction extractCustomUriParams(final CustomUriAction pAction, final String pStrToParse) {
        // Changes and returns the action passed in. Only the last '?' separates URL from query,
        // and the query is dropped from the stored URL only when it contains startPosInMs=.
        // Example: "a/clip?startPosInMs=1500" gives seekPos 1500 and adds "a/clip"; "a/clip?x=1"
        // sets seekPos 0 and adds the whole string.
        Logger.verbose(TAG, "extractCustomUriParams");

        final CustomUriAction result = pAction;

        if (!TextUtils.isEmpty(pStrToParse)) {
            int i = pStrToParse.lastIndexOf('?');
            if (i != -1) {
                // customUri is set only when a '?' is present; a string without a query leaves the
                // flag as it was.
                result.customUri = true;
                final String parametersSubstr = pStrToParse.substring(i + 1);

                if (parametersSubstr.contains("startPosInMs=")) {
                    // The number is read after the first '=' of the whole query, so startPosInMs
                    // must be the first or only parameter. For "x=1&startPosInMs=1500" the text
                    // parsed is "1&startPosInMs=1500", so parsing fails. A warning is logged and
                    // seekPos keeps its earlier value, yet the URL is still stored without its
                    // query.
                    final int firstEqualSignIndex = parametersSubstr.indexOf('=');
                    try {
                        result.seekPos = Integer.parseInt(parametersSubstr
                                .substring(firstEqualSignIndex + 1));
                    }
                    catch (final NumberFormatException e) {
                        Logger.warn(TAG,
                                "extractCustomUriParams() could not parse from "
                                        + parametersSubstr.substring(firstEqualSignIndex + 1));
                    }
                    // Cut at the same last '?' found above, so the stored URL carries no query at
                    // all.
                    final String stringWithoutParameters = pStrToParse.toString().substring(0,
                            pStrToParse.toString().lastIndexOf('?'));
                    result.contentUris.add(stringWithoutParameters);
                }
                else {
                    result.seekPos = 0;
                    result.contentUris.add(pStrToParse.toString());
                }
            }
            else {
                result.seekPos = 0;
                result.contentUris.add(pStrToParse.toString());
            }
        }
        else {
            result.seekPos = 0;
            // Empty or null input sets the contentUris list itself to null instead of emptying it.
            result.contentUris = null;
        }
        return result;
    }

    /*
     * Gets the callbackUri and callbackAppName parameters from the string and returns them in a CustomUriAction object
     */
    public static CustomUriAction extractCallbackParams(final CustomUriAction pAction, final String pString) {
        // Both values are searched in the whole string. Each lookbehind pattern takes the text
        // after its key up to the next '&' or the end, and captureUniqueString then URL-decodes
        // it. A missing key gives null and overwrites any earlier value. Example:
        // "x?callbackUri=cb%3Ado&callbackAppName=Demo" yields callbackUrl "cb:do" and
        // callbackAppName "Demo".
        Logger.verbose(TAG, "extractCallbackParams");
        final CustomUriAction result = pAction;

        result.callbackUrl = captureUniqueString(pString, "(?<=callbackUri=).*?(?=&|$)");
        Logger.verbose(TAG, "callback URL: " + result.callbackUrl);
        result.callbackAppName = captureUniqueString(pString, "(?<=callbackAppName=).*?(?=&|$)");
        Logger.verbose(TAG, "callback app name: " + result.callbackAppName);
        return result;
    }

    /**
     * Compiles pPattern on every call and returns the first match decoded as UTF-8, or null when
     * nothing matches.
     */
    public static String captureUniqueString(final String pInput, final String pPattern) {
        Logger.verbose(TAG, "captureUniqueString(): input: " + pInput + ", pattern: " + pPattern);
        // Only the first match is used. It is URL-decoded, so '+' becomes a space. A malformed '%'
        // escape makes URLDecoder throw IllegalArgumentException, which is logged and gives null.
        final Pattern p = Pattern.compile(pPattern);
        final Matcher m = p.matcher(pInput);
        if (m.find()) {
            Logger.verbose(TAG, "match: " + m.group());
            try {
                return URLDecoder.decode(m.group(), "UTF-8");
            }
            catch (final UnsupportedEncodingException e) {
                Logger.error(TAG, "captureUniqueString(): Could not decode a parameter into UTF-8");
            }
            catch (final IllegalArgumentException e) {
                Logger.error(TAG, "captureUniqueString(): Malformed escape in parameter");
            }
        }
        return null;
    }

    /*
     * Unlike extractCustomUriParams(), this only parses the seek position info.
     */
    public static CustomUriAction extractSeekParams(final CustomUriAction pAction, final String pStrToParse) {
        Logger.verbose(TAG, "extractSeekParams");

        final CustomUriAction result = pAction;

        // Unlike extractCustomUriParams, empty input leaves the action untouched, and contentUris
        // is never changed.
        if (!TextUtils.isEmpty(pStrToParse)) {
            final int i = pStrToParse.lastIndexOf('?');
            if (i != -1) {
                final String parametersSubstr = pStrToParse.substring(i + 1);

                if (parametersSubstr.contains("startPosInMs=")) {
                    // Same rule as in extractCustomUriParams: the text after the first '=' must
                    // be a bare integer, otherwise seekPos keeps its earlier value.
                    final int firstEqualSignIndex = parametersSubstr.indexOf('=');
                    try {
                        result.seekPos = Integer.parseInt(parametersSubstr
                                .substring(firstEqualSignIndex + 1));
                    }
                    catch (final NumberFormatException e) {
                        Logger.warn(TAG,
                                "extractSeekParams() could not parse from "
                                        + parametersSubstr.substring(firstEqualSignIndex + 1));
                    }
                }
                else {
                    // A query without startPosInMs, or a string without '?', resets seekPos to 0.
                    // A custom URI that carries only callback parameters therefore starts at
                    // position 0.
                    result.seekPos = 0;
                }
            }
            else {
                result.seekPos = 0;
            }
        }
        return result;
    }

    public static CustomUriAction getActionFromIntent(final Intent pIntent) {
        // Returns null when there is nothing to act on: a null intent, LAUNCH_ACTION, ACTION_MAIN
        // without config extras, or an intent that matches no branch and is not a beam launch. The
        // action string is tested before the beam-launch extra, so an ACTION_VIEW intent that
        // carries that extra takes the ACTION_VIEW branch. ACTION_SEND and ACTION_SEND_MULTIPLE
        // intents without extras fall through to the later tests.
        Logger.verbose(TAG, "getActionFromIntent");

        if (pIntent == null) {
            return null;
        }

        Logger.debug(TAG, "action: " + pIntent.getAction());

        // Each returned action starts as a new CustomUriAction, so any field not set below keeps
        // that class's default.
        final CustomUriAction result = new CustomUriAction();
        if (pIntent.getAction() != null && pIntent.getAction().equals(Intent.ACTION_MAIN)) {
            result.type = CustomUriType.CONFIG;

            final String configResource = IntentExtras
                    .getStringExtra(pIntent, "config_loc");
            final Bundle configBundle = IntentExtras.getBundleExtra(pIntent,
                    "config_bundle");

            // Either extra is enough. The intent is kept as pendingIntent so its config extras
            // stay reachable after this method returns, and status stays PENDING.
            if (configBundle != null || configResource != null) {
                result.status = CustomUriStatus.PENDING;
                result.pendingIntent = pIntent;
            }
            else {
                // neither bundle nor config resource
                return null;
            }
        }
        else if (pIntent.getAction() != null
                && pIntent.getAction().equals("com.pv.twonkybeam.LAUNCH_ACTION")) {
            return null;
        }
        else if (pIntent.getAction() != null && pIntent.getAction().equals(Intent.ACTION_SEND)
                && pIntent.getExtras() != null) {

            // extract title
            result.title = IntentExtras.getStringExtra(pIntent, Intent.EXTRA_SUBJECT);

            // EXTRA_TEXT may hold free text around a link; only the part from the first "http"
            // onward is used.
            String url = IntentExtras.getStringExtra(pIntent, Intent.EXTRA_TEXT);

            Logger.debug(TAG, "text: " + url);

            result.type = CustomUriType.BEAM;

            // The "http" test runs before the scheme test below. Text containing "http" anywhere,
            // even a beam.example URI, takes this branch.
            if (url != null && url.contains("http")) {

                // Example: shared text "Watch: https…clip?startPosInMs=1500" becomes
                // "http…clip?startPosInMs=1500", with every "https" in the string rewritten.
                // extractCustomUriParams then stores the URL without its query and sets seekPos
                // 1500.
                url = url.substring(url.indexOf("http")).replace("https", "http");
                extractCustomUriParams(result, url);
                result.status = CustomUriStatus.READY;

                // beamInfo is built from the URL with its query still attached, while contentUris
                // holds the version without startPosInMs.
                result.beamInfo = BeamInfoFactory.createBeamInfoFromVideoUrl(url);
                result.beamInfo.setTitle(IntentExtras.getStringExtra(pIntent, Intent.EXTRA_SUBJECT));

                if (VideoUrlFetcher.isVideoUrl(url)) {
                    result.status = CustomUriStatus.READY;
                    result.isSeekable = true;
                }
                else {
                    try {
                        result.status = CustomUriStatus.READY;
                        result.type = CustomUriType.BOOKMARK;
                        // Non-video pages are wrapped as a web custom URI. contentUris.get(0) is
                        // the URL that extractCustomUriParams just added to this new action.
                        final String customUri = "beam.example://web/uri/"
                                + URLEncoder.encode(result.contentUris.get(0), "UTF-8");
                        // URLEncoder turns ':' into %3A and '/' into %2F, so the wrapped URL stays
                        // one path segment. If this string is passed to extractTwonkyUri, the '/'
                        // split finds it as the value of the "uri" key.
                        result.contentUris.set(0, customUri);
                        result.isSeekable = false;
                    } catch (final UnsupportedEncodingException e) {
                        Logger.warn(TAG, "Error parsing custom URI: " + e.getMessage());
                        result.status = CustomUriStatus.ERROR;
                    }
                }
            }

            else if (url != null && url.startsWith("beam.example:")) {
                // Custom-scheme text is parsed the same way as a custom URI arriving as the
                // intent's data.
                extractTwonkyUri(result, url);
            }
            else {
                // Text in neither form leaves type BEAM and status PENDING, with no content URI
                // added.
                result.status = CustomUriStatus.PENDING;
            }
        }
        else if (pIntent.getAction() != null
                && pIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)
                && pIntent.getExtras() != null) {
            // The shared items are not read here; the action only records type BEAM and status
            // PENDING.
            result.type = CustomUriType.BEAM;
            result.status = CustomUriStatus.PENDING;
        }
        else if (pIntent.getAction() != null && pIntent.getAction().equals(Intent.ACTION_VIEW)) {
            if (!TextUtils.isEmpty(pIntent.getDataString())) {
                final String uri = pIntent.getDataString();
                // Each flow URI must match exactly. Any query or extra character sends the URI to
                // the generic branch at the end of this chain.
                if (uri.equals("beam.example://mymedia/flow/download")) {
                    result.type = CustomUriType.DOWNLOADS_WIZARD;
                    result.status = CustomUriStatus.READY;
                }
                else if (uri.equals("beam.example://mymedia/flow/local")) {
                    result.type = CustomUriType.LOCAL_MEDIA_WIZARD;
                    result.status = CustomUriStatus.READY;
                }
                else if (uri.equals("beam.example://mymedia/flow/remote")) {
                    result.type = CustomUriType.SERVER_MEDIA_WIZARD;
                    result.status = CustomUriStatus.READY;
                }
                else if (uri.equals("beam.example://web")) {
                    result.type = CustomUriType.WEB;
                    result.status = CustomUriStatus.READY;
                }
                else if (uri.equals("beam.example://player")) {
                    result.type = CustomUriType.PLAYER;
                    result.status = CustomUriStatus.READY;
                }
                else if (uri.equals("beam.example://home")) {
                    result.type = CustomUriType.HOME;
                    result.status = CustomUriStatus.READY;
                }
                else {
                    result.type = CustomUriType.BEAM;
                    extractTwonkyUri(result, uri);
                    // the intent may carry the channel index as an extra
                    final int index = IntentExtras.getIntExtra(pIntent, "channel_index");
                    // Negative values leave contentIndex unchanged; only a non-negative extra
                    // selects a channel.
                    if (index >= 0) {
                        result.contentIndex = index;
                    }
                }
            }
            else if (pIntent.getExtras() != null) {
                // Shortcut URL
                final String url = IntentExtras.getStringExtra(pIntent,
                        BrowserActivity.EXTRA_SHORTCUT_URL);
                // A non-empty shortcut URL takes precedence over the data URI and is stored
                // exactly as given, with no query parsing.
                if (url != null && url.length() > 0) {
                    Logger.debug(TAG, "getActionFromIntent Shortcut url = " + url);
                    result.contentUris.add(url);
                    result.type = CustomUriType.BOOKMARK;
                    result.status = CustomUriStatus.READY;
                }
                else {
                    result.type = CustomUriType.BEAM;
                    final Uri uri = pIntent.getData();
                    if (uri != null) {
                        extractTwonkyUri(result, uri.toString());
                    }
                }
            }
        }
        else if (isBeamLaunch(pIntent)) {
            // The MIME test is a substring match for audio, video and image, plus two playlist
            // types compared exactly without regard to case. Any other type leaves the type as
            // constructed.
            final String mimeType = pIntent.getType();
            if (mimeType != null) {
                if (mimeType.contains("audio") || mimeType.contains("video")
                        || mimeType.contains("image")
                        || mimeType.equalsIgnoreCase("application/x-mpegurl")
                        || mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl")) {
                    result.type = CustomUriType.BEAM;
                }
            }
            final Uri uri = pIntent.getData();
            if (uri != null) {
                // An http or https data URI becomes BOOKMARK unless the MIME test chose BEAM; URIs
                // of other schemes keep the type already set. The URI is added as given, query
                // included, with no seek parsing.
                if (uri.getScheme() != null && uri.getScheme().startsWith("http")
                        && result.type.compareTo(CustomUriType.BEAM) != 0) {
                    result.type = CustomUriType.BOOKMARK;
                }
                result.contentUris.add(uri.toString());
                result.status = CustomUriStatus.READY;
            }
            else {
                // A beam launch without a data URI is still returned, with status ERROR, rather
                // than as null.
                result.status = CustomUriStatus.ERROR;
            }
        }
        else {
            return null;
        }
        return result;
    }

    /*
     * Extract the server UDN and the objectID part of the custom URI into a CustomUriAction object. The form of the
     * split path for which this works is:
     * (beam|mymedia|preview|download)/uri/[url encoded udn]/objid/[url encoded objectID string]
     * Returns true if a UDN is set or decoding failed, false otherwise.
     */
    public static boolean extractObjectId(final CustomUriAction result, final String[] params) {
        // Expects params from extractTwonkyUri's '/' split, with the type word at index 0.
        // Example: ["beam","uri","uuid%3Aabc","objid","0%2F1"] sets udn "uuid:abc" and objectId
        // "0/1". The "urn:" and "udn:" removal applies anywhere in the decoded value. A result
        // that does not start with "uuid:" is ignored, leaving udn and objectId unset.
        Logger.verbose(TAG, "extractObjectId");

        boolean decodingFailed = false;
        try {
            if (params.length > 2 && params[1].equals("uri")) {
                // we don't want a display name, rather keep the udn only
                final String serverUdn = URLDecoder.decode(params[2], "UTF-8").replace("urn:", "").replace("udn:", "");
                if (serverUdn.startsWith("uuid:")) {
                    result.udn = serverUdn;
                    if (params.length > 4 && params[3].equals("objid")) {
                        result.objectId = URLDecoder.decode(params[4], "UTF-8");
                    }
                }
            }
        }
        catch (final IllegalArgumentException e) {
            Logger.error(TAG, "extractObjectId IllegalArgumentException");
            decodingFailed = true;
        }
        catch (final UnsupportedEncodingException e) {
            Logger.error(TAG, "extractObjectId UnsupportedEncodingException");
            decodingFailed = true;
        }

        // true means the path is handled: a udn is present (even one set before this call) or
        // decoding threw. false sends extractTwonkyUri into its key/value fallback, for example
        // for a "uri" value that is not a uuid.
        return result.udn == null ? decodingFailed : true;
    }

    private static boolean isBeamLaunch(final Intent pIntent) {
        Logger.verbose(TAG, "isBeamLaunch");
        return pIntent != null
                && IntentExtras.getBooleanExtra(pIntent, BrowserActivity.EXTRA_IS_BEAM_LAUNCH,
                        false);
    }

    /*
     * Gets the URI via the content observer mechanism. URI is passed in the pIntent, action is passed in the pAction.
     */
    public boolean getLocalContentUris(final Intent pIntent, final CustomUriActionListener listener,
            final CustomUriAction pAction) {
        // Returns true only when both arguments are non-null and the SDK has started, that is,
        // when a browse task was launched. The outcome arrives later through BeamInfoObserver
        // calling the listener. BeamInfoObserver.onError reads pAction.pendingIntent, so the
        // action needs to carry the intent it came from.
        Logger.verbose(TAG, "getLocalContentUris");
        boolean retVal = false;
        if (listener != null && pIntent != null) {
            this.listener = listener;
            // The browse handler gets a copy with CATEGORY_DEFAULT in place of CATEGORY_LAUNCHER,
            // so the caller's intent keeps its own categories.
            final Intent intent = new Intent(pIntent);
            intent.removeCategory(Intent.CATEGORY_LAUNCHER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            Logger.verbose(TAG, "handleBeamLaunch, intent=" + intent.toString());
            // set up content observer
            final BeamInfoObserver observer = new BeamInfoObserver(this.listener, pAction);

            if (TwonkySDK.isStarted()) {
                final BrowseTask task = TwonkySDK.browse.createHandler(intent);
                task.getObservers().add(observer);
                task.start();
                retVal = true;
            }
            else {
                Logger.debug(TAG, "getLocalParams SDK has not started yet");
            }
        }
        return retVal;
    }

    /*
     * Gets the bookmark-style URI via the DMS communications library.
     */
    public boolean getExternalContentBookmark(final CustomUriActionListener listener, final CustomUriAction uriAction) {
        // Returns true whenever the listener is non-null and the SDK has started, before any
        // lookup result exists; failures are reported only through onCustomUriEnd. If
        // uriAction.udn is already listed, a plain thread does the lookup and calls the listener
        // from that thread. Otherwise ServerDiscoveryObserver waits up to ten seconds and reports
        // through notifyServerFound, whose callback runs in AsyncTask.onPostExecute.
        Logger.verbose(TAG, "getExternalContentBookmark: IN");
        boolean retVal = false;
        if (listener != null) {
            this.listener = listener;

            // Created on every call but registered only in the not-found branch; its timer starts
            // only on registration.
            final ServerDiscoveryObserver observer = new ServerDiscoveryObserver(this.listener, uriAction);

            if (TwonkySDK.isStarted()) {
                // Register to server discovery, if server is already found then no need to wait for timer to expire
                if (isServerAvailable(uriAction.udn)) {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Logger.verbose(TAG, "getExternalContentBookmark: Server UDN Found");
                            // A null objectId requests the bookmark of the server context itself,
                            // following getBookmarkFromObjectID.
                            final String bookmark = getBookmarkFromObjectID(uriAction.udn, uriAction.objectId);
                            if (bookmark == null) {
                                Logger.debug(TAG, "getExternalContentBookmark: getBookmarkFromObjectID FAILURE");
                                CustomUriParser.this.listener.onCustomUriEnd(uriAction);
                            }
                            else {
                                uriAction.bookmark = bookmark;
                                // contentUris is replaced, so the bookmark becomes the only
                                // content URI.
                                uriAction.contentUris.clear();
                                uriAction.contentUris.add(uriAction.bookmark);
                                uriAction.status = CustomUriStatus.READY;

                                // Check beamInfo is available in bookmark
                                uriAction.beamInfo = BeamInfoFactory.createBeamInfoFromBookmark(uriAction.bookmark);
                                if (uriAction.beamInfo != null) {
                                    Logger.debug(TAG, "getExternalContentBookmark() beamInfo populated: " + uriAction.beamInfo);
                                    uriAction.title = uriAction.beamInfo.getTitle();
                                    uriAction.objectClass = uriAction.beamInfo.getObjectClass();
                                    uriAction.isProtected = uriAction.beamInfo.isProtected();
                                }

                                // Determine the Custom URI type
                                if (uriAction.type.equals(CustomUriType.MY_MEDIA)
                                        && !isContainerTypeFromBookmark(bookmark)) {
                                    uriAction.type = CustomUriType.PREVIEW;
                                }
                                if (uriAction.type.equals(CustomUriType.DOWNLOAD)) {
                                    if (!isContainerTypeFromBookmark(bookmark)) {
                                        uriAction.type = CustomUriType.DOWNLOAD;
                                        // The parent is found through the item's Object@parentID
                                        // metadata. If that read yields null,
                                        // getBookmarkFromObjectID returns the server context
                                        // bookmark instead, and parentTitle is read from that.
                                        final String parentOID = CustomUriParser.extractMetadataFromBookmark(uriAction.bookmark, "Object@parentID", 0);
                                        uriAction.parentBookmark = CustomUriParser.getBookmarkFromObjectID(uriAction.udn, parentOID);
                                        uriAction.parentTitle = CustomUriParser.extractMetadataFromBookmark(uriAction.parentBookmark, "Title", 0);
                                    }
                                    else {
                                        // A DOWNLOAD URI that names a container is turned into
                                        // MY_MEDIA browsing.
                                        uriAction.type = CustomUriType.MY_MEDIA;
                                    }
                                }

                                // A missing beamInfo starts a retry handshake: onCustomUriStart
                                // receives the action as PENDING with retryCount raised by one.
                                // Starting from 0, calls that see counts 0 to 9 report PENDING and
                                // leave counts 1 to 10. A call that finds the count already at 10
                                // gives up: it reports READY with isProtected true and resets the
                                // count to 0.
                                if (uriAction.beamInfo == null) {
                                    // Retry loop while no protocol_info was received
                                    uriAction.retryCount = uriAction.retryCount;
                                    if (uriAction.retryCount < 10) {
                                        uriAction.status = CustomUriStatus.PENDING;
                                        uriAction.retryCount = uriAction.retryCount + 1;
                                        Logger.verbose(TAG, "Did not receive protocol_info, retry: " + uriAction.retryCount);
                                        CustomUriParser.this.listener.onCustomUriStart(uriAction);
                                    }
                                    else {
                                        // Failed to acquire the content metadata, mark the content as protected.
                                        Logger.warn(TAG, "Receiving content metadata failed, marking content as protected by default.");
                                        uriAction.status = CustomUriStatus.READY;
                                        uriAction.retryCount = 0;
                                        uriAction.isProtected = true;
                                        CustomUriParser.this.listener.onCustomUriStart(uriAction);
                                        Logger.verbose(TAG, "getExternalContentBookmark: getBookmarkFromObjectID SUCCESS Bookmark: "
                                                + uriAction.bookmark + " Title: " + uriAction.title);
                                    }
                                }
                                else {
                                    // Success resets retryCount to 0 for any further attempt on
                                    // this action.
                                    uriAction.status = CustomUriStatus.READY;
                                    uriAction.retryCount = 0;
                                    CustomUriParser.this.listener.onCustomUriStart(uriAction);
                                    Logger.verbose(TAG, "getExternalContentBookmark: getBookmarkFromObjectID SUCCESS Bookmark: "
                                            + uriAction.bookmark + " Title: " + uriAction.title);
                                }
                            }
                        }
                    };

                    // Run the bookmark lookup on a separate thread
                    final Thread thread = new Thread(runnable);
                    // The native lookups run off the calling thread. The thread is neither joined
                    // nor cancelled, and its listener callbacks come from that thread.
                    thread.start();
                }
                else {
                    // UDN not yet available, wait for it to be discovered
                    observer.registerObserver();
                    Logger.debug(TAG, "getExternalContentBookmark: Server UDN NOT Found, Added DeviceObserver");
                }
                retVal = true;
            }
            else {
                Logger.debug(TAG, "getExternalContentBookmark SDK has not started yet");
            }
        }
        return retVal;
    }

    /**
     * Walks the SDK's current server list from the first row and stops at the first UDN match.
     */
    private static boolean isServerAvailable(final String udn) {

        Logger.verbose(TAG, "checkServerAvailability");

        final ListItemCursor serverCursor = TwonkySDK.servers.getList();

        serverCursor.moveToFirst();

        while (!serverCursor.isAfterLast()) {
            if (isUdnMatch(udn, serverCursor.getItem())) {
                return true;
            }
            serverCursor.moveToNext();
        }

        Logger.debug(TAG, "checkServerAvailability: Server Not Available Yet");
        return false;
    }

    private static boolean isUdnMatch(final String udn, final ListItem serverItem) {

        Logger.verbose(TAG, "compareUdn");

        // Servers without a UDN property never match. The test is substring containment, so udn
        // "uuid:abc" matches a server UDN equal to "uuid:abc" and any longer UDN that contains it.
        if (serverItem.hasProperty(Enums.Metadata.UDN)) {
            final String serverUdn = serverItem.getProperty(Enums.Metadata.UDN);
            final String serverTitle = serverItem.getProperty(Enums.Metadata.TITLE);
            Logger.verbose(TAG, "compareUdn " + serverUdn + " title " + serverTitle);
            if (serverUdn.contains(udn)) {
                Logger.debug(TAG, "compareUdn: Server Available");
                return true;
            }
        }
        return false;
    }

    /**
     * Called by ServerDiscoveryObserver once the awaited server appears. Unlike the direct path,
     * it has no retry step and reads title and object class from bookmark metadata instead of
     * beamInfo. It always ends in onCustomUriStart, which AsyncTask runs on the main thread.
     */
    private static void notifyServerFound(final CustomUriAction uriAction, final CustomUriActionListener listener) {
        Logger.verbose(TAG, "notifyServerFound");

        // execute on background thread to avoid blocking the UI
        new AsyncTask<Void, Void, CustomUriAction>() {

            @Override
            protected CustomUriAction doInBackground(final Void... params) {

                if (uriAction != null) {
                    final String bookmark = getBookmarkFromObjectID(uriAction.udn, uriAction.objectId);
                    // On failure the action is still passed to onCustomUriStart, with status and
                    // contentUris left as they were. The direct path in
                    // getExternalContentBookmark calls onCustomUriEnd instead.
                    if (bookmark == null) {
                        Logger.warn(TAG, "notifyServerFound: getBookmarkFromObjectID FAILURE");
                    }
                    else {
                        uriAction.bookmark = bookmark;
                        uriAction.contentUris.clear();
                        uriAction.contentUris.add(uriAction.bookmark);
                        uriAction.title = CustomUriParser.extractMetadataFromBookmark(uriAction.bookmark, "Title", 0);
                        final String className = CustomUriParser.extractMetadataFromBookmark(uriAction.bookmark, "ObjectClass", 0);
                        if (!TextUtils.isEmpty(className)) {
                            uriAction.objectClass = Enums.UpnpClass.fromString(className);
                        }
                        uriAction.status = CustomUriStatus.READY;

                        // beamInfo is built only when MY_MEDIA becomes PREVIEW; other types keep
                        // any beamInfo they already had.
                        if (uriAction.type.equals(CustomUriType.MY_MEDIA)
                                && !isContainerTypeFromBookmark(bookmark)) {
                            uriAction.beamInfo = BeamInfoFactory.createBeamInfoFromBookmark(bookmark);
                            uriAction.type = CustomUriType.PREVIEW;
                        }
                        // A DOWNLOAD that names a container stays DOWNLOAD here, and no parent
                        // bookmark or title is read, unlike in getExternalContentBookmark.
                        if (uriAction.type.equals(CustomUriType.DOWNLOAD)
                                && !isContainerTypeFromBookmark(bookmark)) {
                            uriAction.type = CustomUriType.DOWNLOAD;
                        }
                        Logger.debug(TAG, "notifyServerFound: getBookmarkFromObjectID SUCCESS Bookmark: " + uriAction.bookmark + " Title: "
                                + uriAction.title);
                    }
                }
                return uriAction;
            }

            @Override
            protected void onPostExecute(final CustomUriAction uriAction) {
                listener.onCustomUriStart(uriAction);
            }
        }.execute();
    }

    /*
     * Gets the bookmark corresponding to an objectID on the server with the given UDN. When objectID == null, the
     * bookmark of the current server context is requested. Returns null if udn is null.
     */
    public static String getBookmarkFromObjectID(final String udn, final String objectID) {
        // Uses the native pattern shared with the two helpers below. It creates a context into
        // handle, goes to the server by udn, reads a string into bmStringObj, then deletes the
        // context. The code treats 0 as success, and any other result stops the chain. The context
        // is deleted whenever its creation succeeded.
        String bookmark = null;
        Logger.debug(TAG, "getBookmarkFromObjectID: ServerUDN=" + udn + " ObjectID=" + objectID);
        if (udn != null) {
            final tm_int32_class_j handle = new tm_int32_class_j(0);
            final tm_string_class_j bmStringObj = new tm_string_class_j(null);
            int result = tm_dms_cp_j.tm_dmscp_create_context_jni(handle);
            Logger.verbose(TAG, "tm_dmscp_create_context_jni result: " + result);
            if (result == 0) {
                result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(handle.Value, udn);
                if (result == 0) {
                    // With an objectID, a bookmark for that object is created. Without one, the
                    // bookmark of the current position, the server context itself, is read.
                    if (objectID != null) {
                        result = tm_dms_cp_j.tm_dmscp_create_bookmark_jni(handle.Value, objectID,
                                bmStringObj);
                    }
                    else {
                        result = tm_dms_cp_j.tm_dmscp_get_bookmark_jni(handle.Value, (1 << 13),
                                bmStringObj);
                    }
                }
                tm_dms_cp_j.tm_dmscp_delete_context_jni(handle.Value);
            }
            Logger.debug(TAG, "getBookmarkFromObjectID: result=" + result + " bookmark="
                    + bmStringObj.Value);
            // The holder's value is returned whatever result says. It starts as null, so a step
            // that fails before writing it yields null, which getExternalContentBookmark treats as
            // failure.
            bookmark = bmStringObj.Value;
        }
        return bookmark;
    }

    /* Extracts metadata of a single item based on its bookmark. */
    public static String extractMetadataFromBookmark(final String bookmark,
            final String metadataName, final int dataTypeId) {
        // Same context pattern as getBookmarkFromObjectID, but it moves to an item bookmark and
        // reads the named metadata field. Every caller in this class passes 0 as dataTypeId.
        // Returns null when the holder is never written.
        Logger.debug(TAG, "extractMetadataFromBookmark: Bookmark=" + bookmark);
        final tm_int32_class_j handle = new tm_int32_class_j(0);
        final tm_string_class_j propStringObj = new tm_string_class_j(null);
        int result = tm_dms_cp_j.tm_dmscp_create_context_jni(handle);
        Logger.verbose(TAG, "tm_dmscp_create_context_jni result: " + result);
        if (result == 0) {
            result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(handle.Value, bookmark);
            if (result == 0) {
                result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(handle.Value, metadataName,
                        dataTypeId, (1 << 10), propStringObj);
            }
            tm_dms_cp_j.tm_dmscp_delete_context_jni(handle.Value);
        }
        Logger.verbose(TAG, "extracted metadata: result=" + result + " metadatavalue="
                + propStringObj.Value);
        return propStringObj.Value;
    }

    /* Check if the item is a container or not */
    public static boolean isContainerTypeFromBookmark(final String bookmark) {
        Logger.debug(TAG, "isContainerTypeFromBookmark: Bookmark=" + bookmark);
        // Starts as true, so a failed lookup or a missing object class counts as a container.
        boolean isContainer = true;

        final tm_int32_class_j handle = new tm_int32_class_j(0);
        final tm_string_class_j propStringObj = new tm_string_class_j(null);
        int result = tm_dms_cp_j.tm_dmscp_create_context_jni(handle);
        Logger.verbose(TAG, "tm_dmscp_create_context_jni result: " + result);
        if (result == 0) {
            result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(handle.Value, bookmark);
            if (result == 0) {
                result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(handle.Value, "ObjectClass", 0,
                        (1 << 10), propStringObj);
            }
            tm_dms_cp_j.tm_dmscp_delete_context_jni(handle.Value);
        }

        if (propStringObj.Value == null) {
            Logger.debug(TAG, "isContainerTypeFromBookmark: error no objectclass received");
        }
        else if (propStringObj.Value.indexOf("object.item.videoItem") >= 0) {
            Logger.debug(TAG, "isContainerTypeFromBookmark: videoItem");
            isContainer = false;
        }
        else if (propStringObj.Value.indexOf("object.item.audioItem") >= 0) {
            Logger.debug(TAG, "isContainerTypeFromBookmark: audioItem");
            isContainer = false;
        }
        else if (propStringObj.Value.indexOf("object.item.imageItem") >= 0) {
            Logger.debug(TAG, "isContainerTypeFromBookmark: imageItem");
            isContainer = false;
        }
        else {
            Logger.debug(TAG, "isContainerTypeFromBookmark: container");
            isContainer = true;
        }
        return isContainer;
    }

    /*
     * Extracts the passed query parameters from a custom URI.
     * Example:
     * beam.example://beam/uri/[url encoded udn]/objid/[url encoded objectID]?startPosInMs=20000
     */
    public static CustomUriAction extractTwonkyUri(final CustomUriAction pAction, final String pStrToParse) {
        Logger.verbose(TAG, "extractTwonkyUri() " + pStrToParse);

        final CustomUriAction result = pAction;

        if (pStrToParse != null) {
            if (pStrToParse != null && pStrToParse.startsWith("beam.example://")) {

                // remove custom URI prefix
                final String strippedString = pStrToParse.replace("beam.example://", "");

                // get the seek position and callback params, don't care about the result at this point
                extractSeekParams(result, strippedString);
                // Callback values are taken from the stripped string, query included, and
                // overwrite earlier callback fields, with null when a key is absent.
                extractCallbackParams(result, strippedString);

                // need to use the version without the query parts
                final int i = strippedString.indexOf("?");
                String strippedStringWithoutParams;
                if (i >= 0) {
                    strippedStringWithoutParams = strippedString.substring(0, i);
                }
                else {
                    strippedStringWithoutParams = strippedString;
                }

                // String.split drops trailing empty strings, so a trailing '/' adds no element,
                // and the array always has at least one element, even for an empty path.
                final String[] params = strippedStringWithoutParams.split("/");

                if (params != null && params.length > 0) {

                    // TODO: replace 'strings' with appropriate constants
                    final String customUriType = params[0];

                    // success tells whether the path was fully handled. It is false only when
                    // extractObjectId returns false for preview, beam, mymedia or download, and
                    // for web, which never sets it.
                    boolean success = false;
                    if (customUriType.equals("preview")) {
                        result.type = CustomUriType.PREVIEW;
                        success = extractObjectId(result, params);
                    }
                    else if (customUriType.equals("beam")) {
                        result.type = CustomUriType.BEAM;
                        success = extractObjectId(result, params);
                    }
                    else if (customUriType.equals("web")) {
                        result.type = CustomUriType.BOOKMARK;
                    }
                    else if (customUriType.equals("mymedia")) {
                        result.type = CustomUriType.MY_MEDIA;
                        success = extractObjectId(result, params);
                    }
                    else if (customUriType.equals("download")) {
                        result.type = CustomUriType.DOWNLOAD;
                        success = extractObjectId(result, params);
                    }
                    else if (customUriType.equals("mydownloads")) {
                        Logger.verbose(TAG, "extractTwonkyUri mydownloads" + pStrToParse);
                        result.type = CustomUriType.MY_DOWNLOADS;
                        success = true;
                    }
                    else {
                        result.type = CustomUriType.BOOKMARK;
                        success = true;
                    }
                    if (success == false) {
                        // key/value pairs follow the type, the value of the last "uri" key is used
                        if (params.length % 2 == 1) {
                            String url = null;
                            for (int i2 = 1; i2 + 1 < params.length; i2 += 2) {
                                final String key = params[i2];
                                final String value = params[i2 + 1];
                                String decodedValue = null;
                                try {
                                    decodedValue = URLDecoder.decode(value, "UTF-8");
                                }
                                catch (final UnsupportedEncodingException e) {
                                    Logger.error(TAG,
                                            "extractTwonkyUri(): Could not decode a parameter into UTF-8");
                                }
                                if (key.equals("uri")) {
                                    // Later "uri" keys overwrite earlier ones, and a failed decode
                                    // leaves null for that pair.
                                    url = decodedValue;
                                }
                            }
                            if (url != null) {
                                result.contentUris.add(url);
                            }
                        }
                        // beamInfo is made from the original input, with prefix and query
                        // included.
                        result.beamInfo = BeamInfoFactory.createBeamInfoFromCustomUri(pStrToParse);
                    }
                }

                // A udn keeps the action PENDING. On the paths shown, READY is set for it only by
                // getExternalContentBookmark or notifyServerFound, once a bookmark from that
                // server is known.
                if (result.udn != null) {
                    // Wait until the server is available
                    result.status = CustomUriStatus.PENDING;
                }
                else {

                    // Default
                    result.status = CustomUriStatus.READY;

                    // Only the first content URI decides seekability; with no content URIs the
                    // action is READY and not seekable.
                    if (!result.contentUris.isEmpty() && VideoUrlFetcher.isVideoUrl(result.contentUris.get(0))) {
                        result.status = CustomUriStatus.READY;
                        result.isSeekable = true;
                    }
                    else {
                        result.status = CustomUriStatus.READY;
                        result.isSeekable = false;
                    }
                }
            }
            else if (pStrToParse != null && pStrToParse.startsWith("http")) {
                // Direct media URL with a known MIME type
                if (MimeTypeResolver.getMimeType(pStrToParse) != null) {
                    extractCustomUriParams(result, pStrToParse.replace("https", "http"));
                    result.status = CustomUriStatus.READY;
                }
                else {
                    final String httpOrhttpsurl = pStrToParse.replace("https", "http");
                    extractCustomUriParams(result, httpOrhttpsurl);
                    // Otherwise the rewritten URL gets the same video test and web wrapping as the
                    // ACTION_SEND branch of getActionFromIntent.
                    if (VideoUrlFetcher.isVideoUrl(httpOrhttpsurl)) {
                        result.status = CustomUriStatus.READY;
                        result.isSeekable = true;
                    }
                    else {
                        // wrap the URL into a web custom URI
                        try {
                            result.status = CustomUriStatus.READY;
                            result.type = CustomUriType.BOOKMARK;
                            final String customUri = "beam.example://web/uri/"
                                    + URLEncoder.encode(result.contentUris.get(0), "UTF-8");
                            result.contentUris.set(0, customUri);
                            result.isSeekable = false;
                        } catch (final UnsupportedEncodingException e) {
                            Logger.warn(TAG, "Error parsing custom URI: " + e.getMessage());
                            result.status = CustomUriStatus.ERROR;
                        }
                    }
                }
            }
            else {
                // Strings with any other scheme only get status PENDING; no other field changes.
                result.status = CustomUriStatus.PENDING;
            }
        }

        return result;
    }

    /**
     * Waits for the server named by action.udn to appear among the SDK's servers. The first
     * matching onDeviceFound or the timer's expiry ends the wait. deviceFound keeps a match from
     * being reported twice, and lets expiry end the action only when no match was seen.
     */
    private static class ServerDiscoveryObserver implements Devices.DeviceListener {

        CustomUriActionListener listener;
        CustomUriAction action;
        boolean deviceFound = false;

        /**
         * Runs for ten seconds in one-second ticks, and the ticks only log. On expiry it
         * unregisters and calls onCustomUriEnd unless a match was already seen.
         */
        CountDownTimer timer = new CountDownTimer(10 *1000, 1 * 1000) {

            @Override
            public void onTick(final long millisUntilFinished) {
                Logger.verbose(TAG, "onTick(): " + millisUntilFinished);
            }

            @Override
            public void onFinish() {

                Logger.debug(TAG, "DeviceInfoObserver:onFinish(): Timer Expired. DeviceFound="
                        + deviceFound);
                unregisterObserver();
                if (!deviceFound) {
                    Logger.error(TAG, "DeviceInfoObserver:onFinish(): Device NOT Found");
                    listener.onCustomUriEnd(action);
                }
            }
        };

        ServerDiscoveryObserver(final CustomUriActionListener listener,
                final CustomUriAction action) {
            this.listener = listener;
            this.action = action;
        }

        /**
         * Listener registration needs the SDK to have started, but the timer starts regardless.
         * With an unstarted SDK the action therefore ends after ten seconds.
         */
        private void registerObserver() {
            Logger.verbose(TAG, "addDeviceObserver");

            if (TwonkySDK.isStarted()) {
                TwonkySDK.servers.getListeners().add(this);
            }
            timer.start();
        }

        /**
         * Called from both the match path and the timer. Cancelling stops a running timer, so
         * onFinish does not fire after a match.
         */
        private void unregisterObserver() {
            Logger.verbose(TAG, "removeDeviceObserver");

            if (TwonkySDK.isStarted()) {
                TwonkySDK.servers.getListeners().remove(this);
            }
            timer.cancel();
        }

        @Override
        public void onDeviceFound(final ListItem serverItem) {
            Logger.debug(TAG, "DeviceInfoObserver, onDeviceFound");
            // Only the first matching server triggers a lookup; once deviceFound is set, later
            // discovery events are ignored.
            if (!deviceFound) {
                if (isUdnMatch(action.udn, serverItem)) {
                    Logger.debug(TAG, "onDeviceFound: Server UDN Found");
                    deviceFound = true;
                    unregisterObserver();
                    notifyServerFound(action, listener);
                }
                else {
                    Logger.debug(TAG, "onDeviceFound: Server UDN NOT Found, Waiting....");
                }
            }
        }

        @Override
        public void onDeviceLost(final ListItem serverItem) {
            Logger.verbose(TAG, "onDeviceLost");
        }

        @Override
        public void onDeviceUpdated(final ListItem serverItem) {
            Logger.verbose(TAG, "onDeviceUpdated");
        }

        @Override
        public void onError(final Throwable error) {
            Logger.error(TAG, "DeviceInfoObserver: onError");
        }
    }

    /**
     * Receives the outcome of the browse task started by getLocalContentUris. It turns a finished
     * task into a READY action for the listener, and an error into a fallback bookmark or an end
     * callback.
     */
    private static class BeamInfoObserver implements TaskObserver {
        CustomUriActionListener listener;
        CustomUriAction action;
        private final String mimeType = "text/html";

        BeamInfoObserver(final CustomUriActionListener listener, final CustomUriAction action) {
            this.listener = listener;
            this.action = action;
        }

        @Override
        public void onStarting(final Task task) {
            Logger.verbose(TAG, "BeamInfoObserver, onStarting");
        }

        @Override
        public void onCountChanged(final Task task, final int total) {
            Logger.verbose(TAG, "BeamInfoObserver, onCountChanged");
        }

        @Override
        public void onProgress(final Task task, final int current, final int total) {
            Logger.verbose(TAG, "BeamInfoObserver, onProgress");
        }

        @Override
        public void onError(final Task task, final Exception exception) {
            // On error, an intent whose data URI has a scheme is still offered as a BOOKMARK, with
            // that URI as its only content. Otherwise onCustomUriEnd is called only for the
            // specific extraction message; any other error produces no callback at all.
            final String exceptionString = exception.getLocalizedMessage();
            Logger.error(TAG, "BeamInfoObserver, onError, exception=" + exceptionString);
            final Uri uri = action.pendingIntent.getData();
            if (uri != null && uri.getScheme() != null) {
                action.type = CustomUriAction.CustomUriType.BOOKMARK;
                action.contentUris.clear();
                action.contentUris.add(uri.toString());
                action.status = CustomUriAction.CustomUriStatus.READY;
                listener.onCustomUriStart(action);
            }
            else if (exceptionString != null
                    && exceptionString.contains("Intent contents could not be extracted")) {
                listener.onCustomUriEnd(action);
            }
        }

        @Override
        public void onCanceled(final Task task) {
            Logger.verbose(TAG, "BeamInfoObserver, onCanceled");
        }

        @Override
        public void onFinished(final Task task) {
            Logger.verbose(TAG, "BeamInfoObserver, onFinished");

            if (task instanceof BrowseTask) {
                final BrowseTask browseTask = (BrowseTask) task;

                // Check if it is HTML
                if (browseTask.getMimeType().equals(mimeType)) {
                    action.type = CustomUriAction.CustomUriType.BOOKMARK;
                }
                // The task's URI list replaces contentUris entirely.
                action.contentUris = browseTask.getUris();

                // Entries that contain the storage path followed by File.separator and "MyFile."
                // are dropped. The loop runs backwards so each removal shifts only indices already
                // checked. With three entries and a match at index 1, index 2 has been kept and
                // index 0 is still visited.
                final String prefix = StorageUtils.getStoragePath() + File.separator + "MyFile.";
                for (int i = action.contentUris.size() - 1; i >= 0; i--) {
                    if (action.contentUris.get(i).contains(prefix)) {
                        action.contentUris.remove(i);
                    }
                }
                // Status becomes READY even when every entry was removed and contentUris is empty.
                action.status = CustomUriStatus.READY;
                listener.onCustomUriStart(action);
            }
        }
    }
}
