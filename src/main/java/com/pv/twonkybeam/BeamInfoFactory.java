/*
 * Builds BeamInfo items, the objects passed on for playback, from several sources: a native
 * bookmark read through a tm_dms_cp_j JNI context, JSON objects, SDK list items, key/value maps,
 * beam tags, beam custom URIs and custom URI actions. Most builders fill the same fields in turn:
 * URL, a seek position of 0, an id from the shared static counter, MIME type, title, a metadata
 * JSONObject holding proxy header lines, the UPnP class, duration and the protection and
 * random-access flags. Map and list-item bookmarks and bare action URIs first pass through
 * prepareUrl, which may make blocking HTTP requests to follow redirects. The list helpers only
 * wrap the single-item builders, and the UPnP helpers map MIME types, object types or class
 * strings to UpnpClass values.
 */
package com.pv.twonkybeam;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.net.Uri;
import android.text.TextUtils;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmcwrapper.NmcManager;
import com.pv.twonkybeam.BeamTagActivity.BeamTagObject;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.download.DownloadMetadata;
import com.pv.twonkybeam.browsecontent.label.LabelSource;
import com.pv.twonkybeam.common.DurationFormatter;
import com.pv.twonkybeam.customURI.CustomUriAction;
import com.pv.twonkybeam.customURI.CustomUriAction.CustomUriType;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.Enums.ObjectType;
import com.pv.twonkysdk.Enums.UpnpClass;
import com.pv.twonkysdk.list.ListItem;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; apart from the log tag, the only state is the id counter below.
 */
public class BeamInfoFactory {

  /**
   * Counter shared by every builder that needs an id. Each one reads the current value as a
   * decimal string and then increments it, so successive items get "0", "1", "2" and so on. It is
   * never reset here.
   */
  static Integer nextContentId = 0;

  /**
   * Appends the header line "X-TWONKY-PARAM: BWPref: <preference>\r\n" to the metadata's
   * proxyHeaders string and keeps any earlier lines, so calling it twice adds the line twice. A
   * null metadata is only logged, and a JSONException is only printed.
   */
  public static void addBandwidthPreferenceToMetadata(JSONObject metadata) {
    Logger.verbose(logTag, "addBandwidthPreferenceToMetadata, metadata=" + metadata);
    if (metadata != null) {
      String bandwidthPreference = AppPreferences.getPreferredBandwidth();
      Logger.verbose(logTag, "addBandwidthPreferenceToMetadata, BWPref="
          + bandwidthPreference);
      try {
        // proxyHeaders is a block of CRLF-terminated header lines built by concatenation. Starting
        // from "" when the key is absent makes the new line the first one.
        String prevHeaders = metadata.has("proxyHeaders") ? metadata
            .getString("proxyHeaders") : "";
        metadata.put("proxyHeaders",
            prevHeaders + "X-TWONKY-PARAM: BWPref: " + bandwidthPreference + "\r\n");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Appends a "DwldUserAgent" header line with the application's user agent, but only when the
   * metadata holds useAppUAForDwld set to true. getBoolean throws if that value can't be read as a
   * boolean; the exception is caught and logged, and the headers stay unchanged.
   */
  private static void addUserAgentToMetadata(JSONObject metadata) {
    try {
      if (metadata != null && metadata.has("useAppUAForDwld")
          && true == metadata.getBoolean("useAppUAForDwld")) {
        String prevHeaders = metadata.has("proxyHeaders") ? metadata
            .getString("proxyHeaders") : "";
        metadata.put("proxyHeaders", prevHeaders + "X-TWONKY-PARAM: DwldUserAgent: "
            + TwonkyBeamApplication.getUserAgent() + "\r\n");
      }
    } catch (JSONException e) {
      Logger.error(logTag, "Exception thrown: " + e);
    }
  }


  /**
   * Reads one metadata property for the given resource index from an open native context, passing
   * 1024 as the buffer size. It returns whatever string the native call stored, and every caller
   * checks the result for null.
   */
  private static String extractMetadataString(tm_int32_class_j context, String prop,
      int index) {
    tm_string_class_j value = new tm_string_class_j(null);
    tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, prop, index, 1024, value);
    return value.Value;
  }

  // Follow chains of redirects like foo.com to foo.com/stream.mp3 to
  // foo.com/stream.mp3/1354263520.mp3
  // Stop when a response is received without redirection, or after as many hops as HttpClient
  // itself follows (its redirect limit), ending the chain at the current URI
  private static String followRedirects(String url, int hops) {

    Logger.verbose(logTag, "followMoved() " + url);
    boolean needHeaderReplace = false;
    String prefix = "followMoved:";
    String headerValue = null;
    // With the "followMoved:iPhone:" form, each request sends a fixed iPhone Safari User-Agent.
    // The longer prefix is put back on every hop, so later requests send it too. Example:
    // "followMoved:iPhone:<u1>" is stripped to "<u1>"; a 302 pointing to <u2> recurses with
    // "followMoved:iPhone:<u2>" and hops 1.
    if (url.startsWith(prefix + "iPhone:")) {
      prefix = prefix + "iPhone:";
      headerValue = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1C25 Safari/419.3";
    }
    String uri = url.substring(prefix.length());
    try {
      Logger.debug(logTag, "followMoved() In for " + uri);
      BasicHttpParams params = new BasicHttpParams();
      // Automatic redirects are turned off so that the 302 reaches this code. Each Location can
      // then be re-prefixed and followed by hand.
      HttpClientParams.setRedirecting(params, false);
      HttpClient client = new DefaultHttpClient(params);
      HttpGet request = new HttpGet(uri);
      if (headerValue != null) {
        request.setHeader("User-Agent", headerValue);
      }
      HttpResponse response = client.execute(request);
      int responseCode = response.getStatusLine().getStatusCode();
      Logger.debug(logTag, "followMoved() got status code " + responseCode);
      // Only status 302 continues the chain. Any other status, including 301, 303 or 307, ends it
      // at the current URI.
      if (responseCode == 302) {
        // getFirstHeader returns null when there is no Location header. The resulting exception is
        // caught below and ends the chain at the stripped URI.
        String loc = response.getFirstHeader("Location").getValue();
        Logger.debug(logTag, "followMoved() found location header " + loc);
        // MAX_REDIRECTS is never set on this new params object, so the default of 100 applies.
        // Once hops reaches 100, the Location is ignored and the current URI is returned.
        if (loc != null && hops < params.getIntParameter(ClientPNames.MAX_REDIRECTS, 100)) {
          uri = prefix + loc;
          needHeaderReplace = true;
        } else {
          needHeaderReplace = false;
        }
      } else {
        needHeaderReplace = false;
      }
      // Aborting releases the connection without reading the body, since only the status line and
      // headers are used.
      request.abort();
    } catch (Exception e) {
      // A network error, bad URI or missing header is logged. If it happens before a Location is
      // accepted, the URI returned is the one stripped of its prefix at the top.
      Logger.debug(logTag, "followMoved() Got exception trying to find moved URL: " + e);
    }

    // Each recursive call strips the prefix it was given, so the final result never starts with
    // "followMoved:".
    if (needHeaderReplace) {
      return followRedirects(uri, hops + 1);
    } else {
      return uri;
    }
  }

  /**
   * Builds a fallback title "<prefix> <id>" for items that have none, picking the video, audio,
   * picture or generic media prefix from the MIME type. Example: id "7" with "audio/mpeg" gives
   * the audio prefix followed by " 7". The three startsWith tests are case-sensitive, while the
   * PlayReady and text/xml tests lower-case the type first; null and unmatched types get the media
   * prefix.
   */
  private static String proxyPrefixForMimeType(String id, String mimeType) {
    String prefix;
    if (mimeType == null) {
      prefix = TwonkyBeamApplication.getTitlePrefixes().mediaTitlePrefix + " " + id;
    } else if (mimeType.startsWith("video/")) {
      prefix = TwonkyBeamApplication.getTitlePrefixes().videoTitlePrefix + " " + id;
    } else if (mimeType.startsWith("audio/")) {
      prefix = TwonkyBeamApplication.getTitlePrefixes().audioTitlePrefix + " " + id;
    } else if (mimeType.startsWith("image/")) {
      prefix = TwonkyBeamApplication.getTitlePrefixes().pictureTitlePrefix + " " + id;
    } else if (mimeType.toLowerCase(Locale.US).contains("x-pv/playready.initiator")) {
      prefix = TwonkyBeamApplication.getTitlePrefixes().videoTitlePrefix + " " + id;
    } else if (mimeType.toLowerCase(Locale.US).contains("text/xml")) {
      prefix = TwonkyBeamApplication.getTitlePrefixes().videoTitlePrefix + " " + id;
    } else {
      prefix = TwonkyBeamApplication.getTitlePrefixes().mediaTitlePrefix + " " + id;
    }
    return prefix;
  }

  /**
   * Opens a native context, moves it to the bookmark and copies its metadata into a new BeamInfo.
   * Returns null for a null bookmark, when the context can't be created or moved to the bookmark,
   * or when the protocol-info list is still empty after the resource loop. Every return after the
   * context is created deletes it first.
   */
  public static BeamInfo createBeamInfoFromBookmark(String bookmark) {
    BeamInfo result = null;
    if (null == bookmark) {
      return result;
    }
    result = new BeamInfo();
    tm_int32_class_j contextHandle = new tm_int32_class_j(0);
    // A non-zero result from these native calls means failure.
    if (tm_dms_cp_j.tm_dmscp_create_context_jni(contextHandle) != 0) {
      tm_dms_cp_j.tm_dmscp_delete_context_jni(contextHandle.Value);
      return null;
    }
    if (tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextHandle.Value, bookmark) != 0) {
      tm_dms_cp_j.tm_dmscp_delete_context_jni(contextHandle.Value);
      return null;
    }
    String artist = null;
    String album = null;

    artist = extractMetadataString(contextHandle, "Album", 0);
    if (artist != null) {
      result.setArtist(artist);
    }
    album = extractMetadataString(contextHandle, "Artist", 0);
    if (album != null) {
      result.setAlbum(album);
    }
    result.setBookmark(bookmark);

    String date = extractMetadataString(contextHandle, "Date", 0);
    if (date != null) {
      result.setFileSize(DurationFormatter.parseDate(date));
    }

    String genre = extractMetadataString(contextHandle, Metadata.DESCRIPTION.getTwonkyValue(), 0);
    if (genre != null) {
      result.setGenre(genre);
    }
    String duration = extractMetadataString(contextHandle, "Resource@Duration",
        0);
    if (duration != null) {
      // DurationFormatter turns the resource's duration text into milliseconds.
      result.setDuration(DurationFormatter.parseDuration(duration, MILLISECONDS));
    }
    String parentId = extractMetadataString(contextHandle,
        "AlbumArtURI", 0);
    if (parentId != null) {
      result.setParentId(parentId);
    }
    String mimeType = extractMetadataString(contextHandle,
        "Resource@MIMEType", 0);
    if (mimeType != null) {
      result.setMime(mimeType);
    }

    // Get additional data of resources
    String mediaType = extractMetadataString(contextHandle,
        "MediaType", 0);
    // Only resources whose own media type equals the item's MediaType add protocol info and seek
    // flags. TextUtils.equals counts two nulls as equal, so if both are missing every resource
    // matches.
    String countString = extractMetadataString(contextHandle,
        "Resource.Count", 0);
    if (countString != null) {
      int number = 0;
      try {
        // An unparsable count leaves number at 0, so this loop reads no resources and adds no
        // protocol info.
        number = Integer.parseInt(countString);
      } catch (NumberFormatException e1) {
        Logger.warn(logTag,
            "populateBeamInfoBookmark() could not parse resource count from "
                + countString);
      }
      for (int i = 0; i < number; i++) {
        String protocolInfo = extractMetadataString(contextHandle,
            "Resource@ProtocolInfo", i);
        String resourceMediaType = extractMetadataString(contextHandle,
            "Resource@MediaType", i);
        if (TextUtils.equals(resourceMediaType, mediaType)) {
          result.addProtocolInfo(protocolInfo);
          // Any matching resource whose protocol info names the DTCP type marks the item
          // protected; this loop never clears the flag.
          if (protocolInfo.contains("application/x-dtcp1")) {
            result.setProtected(true);
          }
          String byteSeek = extractMetadataString(contextHandle,
              "Resource@CanByteSeek", i);
          String timeSeek = extractMetadataString(contextHandle,
              "Resource@CanTimeSeek", i);
          // Random access is false only when the protocol info contains DLNA.ORG_OP and both seek
          // flags parse to values other than 1. A missing or non-numeric flag counts as seekable.
          // Example: byteSeek "0" and timeSeek null give byteSeekable false and timeSeekable true,
          // so random access stays true. Each matching resource overwrites the flag, so the last
          // one decides.
          if (!TextUtils.isEmpty(protocolInfo)
              && protocolInfo.contains("DLNA.ORG_OP")) {
            boolean randomAccess = true;
            boolean byteSeekable = true;
            try {
              byteSeekable = Integer.parseInt(byteSeek) == 1;
            } catch (NumberFormatException e) {
              Logger.debug(logTag, "populateBeamInfoBookmark byteseek value missing");
            }
            boolean timeSeekable = true;
            try {
              timeSeekable = Integer.parseInt(timeSeek) == 1;
            } catch (NumberFormatException e) {
              Logger.debug(logTag, "populateBeamInfoBookmark bytetime value missing");
            }
            randomAccess = !(!byteSeekable && !timeSeekable);
            if (randomAccess) {
              result.setRandomAccess(true);
            } else {
              result.setRandomAccess(false);
            }
          } else {
            result.setRandomAccess(true);
          }
        }
      }
    }
    // The context is released before returning null for an item that collected no protocol info.
    if (result.getProtocolInfo().isEmpty()) {
      tm_dms_cp_j.tm_dmscp_delete_context_jni(contextHandle.Value);
      return null;
    }

    String objectClass = extractMetadataString(contextHandle,
        "ObjectClass", 0);
    if (objectClass != null) {
      result.setObjectClass(Enums.UpnpClass.fromString(objectClass));
    }

    String uri = extractMetadataString(contextHandle,
        "Resource@URI", 0);
    if (uri != null) {
      result.setResourceUri(uri);
    }

    String albumArt = extractMetadataString(contextHandle, Metadata.CHANNEL_NAME.getTwonkyValue(), 0);
    if (albumArt != null) {
      result.setAlbumArtUri(albumArt);
    }

    String title = extractMetadataString(contextHandle, "Title", 0);
    if (title != null) {
      result.setTitle(title);
    }
    // bookmark was checked for null on entry, so the URL is always the bookmark string.
    if (null != bookmark) {
      result.setUrl(bookmark);
    }
    // Releases the native context on the success path; every exit after creation deletes it
    // exactly once.
    tm_dms_cp_j.tm_dmscp_delete_context_jni(contextHandle.Value);

    return result;
  }

  /**
   * Wraps one JSON object in a one-element list. A null input gives null rather than an empty
   * list.
   */
  public static ArrayList<BeamInfo> beamInfoListFromJson(JSONObject jsonObject) {
    ArrayList<BeamInfo> beamInfoList = null;
    if (null == jsonObject) {
      return null;
    }
    beamInfoList = new ArrayList<BeamInfo>();
    beamInfoList.add(beamInfoFromJson(jsonObject));
    return beamInfoList;
  }

  /**
   * Keeps the input order. A null element becomes a null entry, because beamInfoFromJson returns
   * null for it.
   */
  public static ArrayList<BeamInfo> beamInfosFromJsonList(List<JSONObject> jsonObjectList) {
    ArrayList<BeamInfo> beamInfoList = null;
    if (null == jsonObjectList) {
      return null;
    }
    beamInfoList = new ArrayList<BeamInfo>();
    for (JSONObject jsonObject : jsonObjectList) {
      beamInfoList.add(beamInfoFromJson(jsonObject));
    }
    return beamInfoList;
  }

  /**
   * One entry per list item, in order. A null item, or a media-store item without a bookmark,
   * gives a null entry.
   */
  public static ArrayList<BeamInfo> beamInfosFromListItems(List<ListItem> itemList) {
    ArrayList<BeamInfo> beamInfoList = null;
    if (null == itemList) {
      return null;
    }
    beamInfoList = new ArrayList<BeamInfo>();
    for (ListItem item : itemList) {
      beamInfoList.add(createBeamInfoFromListItem(item));
    }
    return beamInfoList;
  }

  /**
   * Returns null for a null item; otherwise a one-element list from createBeamInfoFromListItem.
   */
  public static ArrayList<BeamInfo> beamInfoListFromListItem(ListItem listItem) {
    ArrayList<BeamInfo> beamInfoList = null;
    if (null == listItem) {
      return null;
    }
    beamInfoList = new ArrayList<BeamInfo>();
    beamInfoList.add(createBeamInfoFromListItem(listItem));
    return beamInfoList;
  }

  /**
   * Unlike the other wrappers, this one has no null check: a null source gives a one-element list
   * holding null.
   */
  public static ArrayList<BeamInfo> beamInfoListFromContent(LabelSource listItem) {
    ArrayList<BeamInfo> beamInfoList = null;
    beamInfoList = new ArrayList<BeamInfo>();
    beamInfoList.add(beamInfoFromContentItem(listItem));
    return beamInfoList;
  }

  /**
   * Lower-cases with Locale.US so the tests don't depend on the device language. Example:
   * "Video/MP4" gives VIDEO_ITEM. HLS playlist types, PlayReady initiators, text/xml and the DLNA
   * object-id marker also count as video. Null, and anything unmatched such as "application/pdf",
   * give ITEM.
   */
  public static UpnpClass upnpClassForMimeType(String mimeType) {
    if (mimeType == null) {
      return UpnpClass.ITEM;
    }

    else if (mimeType.toLowerCase(Locale.US).startsWith("video/")) {
      return UpnpClass.VIDEO_ITEM;
    } else if (mimeType.toLowerCase(Locale.US).startsWith("audio/")) {
      return UpnpClass.AUDIO_ITEM;
    } else if (mimeType.toLowerCase(Locale.US).startsWith("image/")) {
      return UpnpClass.IMAGE_ITEM;
    } else if (mimeType.toLowerCase(Locale.US).contains("x-pv/playready.initiator")) {
      return UpnpClass.VIDEO_ITEM;
    } else if (mimeType.toLowerCase(Locale.US).contains("text/xml")) {
      return UpnpClass.VIDEO_ITEM;
    } else if (mimeType.toLowerCase(Locale.US).contains("application/x-mpegurl")) {
      return UpnpClass.VIDEO_ITEM;
    } else if (mimeType.toLowerCase(Locale.US).contains("vnd.apple.mpegurl")) {
      return UpnpClass.VIDEO_ITEM;
    } else if (mimeType.toLowerCase(Locale.US).contains(
        "dlna_objectid_mime_type")) {
      return UpnpClass.VIDEO_ITEM;
    } else {
      // catchall, including "application/..."
      return UpnpClass.ITEM;
    }
  }

  /**
   * VIDEO, AUDIO and IMAGE map to their item classes and DIRECTORY maps to FOLDER; every other
   * listed constant gives ITEM. A null type gives ITEM. A null target is logged and nothing is
   * set. A constant not listed reaches default and leaves the target's class unchanged.
   */
  public static void setUpnpClassFromObjectType(ObjectType objectType, BeamInfo target) {
    if (target == null) {
      Logger.error(logTag, "setObjectClass target is null");
      return;
    }
    if (objectType == null) {
      Logger.warn(logTag, "setObjectClass objectType is null");
      target.setObjectClass(UpnpClass.ITEM);
      return;
    }
    switch (objectType) {
    case ALL:
      target.setObjectClass(UpnpClass.ITEM);
      break;
    case AUDIO:
      target.setObjectClass(UpnpClass.AUDIO_ITEM);
      break;
    case DIRECTORY:
      target.setObjectClass(UpnpClass.FOLDER);
      break;
    case IMAGE:
      target.setObjectClass(UpnpClass.IMAGE_ITEM);
      break;
    case ITEM:
      target.setObjectClass(UpnpClass.ITEM);
      break;
    case PLAYLIST:
      target.setObjectClass(UpnpClass.ITEM);
      break;
    case RENDERER:
      target.setObjectClass(UpnpClass.ITEM);
      break;
    case SERVER:
      target.setObjectClass(UpnpClass.ITEM);
      break;
    case UNKNOWN:
      target.setObjectClass(UpnpClass.ITEM);
      break;
    case VIDEO:
      target.setObjectClass(UpnpClass.VIDEO_ITEM);
      break;
    case WEBDAV_SHARE:
      target.setObjectClass(UpnpClass.ITEM);
      break;
    default:
      break;
    }
  }

  /**
   * If UpnpClass.fromString throws IllegalArgumentException for the string, the item falls back to
   * ITEM. target must not be null.
   */
  public static void setUpnpClassFromString(String objectClassStr, BeamInfo target) {
    UpnpClass upnpClass = UpnpClass.ITEM;
    try {
      upnpClass = UpnpClass.fromString(objectClassStr);
    } catch (IllegalArgumentException e) {
      Logger.warn(logTag, "populateBeamInfoListItem" + e.getLocalizedMessage());
    }
    target.setObjectClass(upnpClass);
  }

  /**
   * Declared after the methods that use it. As a static final field it is set when the class
   * loads, before any of those methods can run.
   */
  private static final String logTag = BeamInfoFactory.class.getSimpleName();

  /**
   * Builds an item from a beam tag. The tag's JSON supplies the MIME type and the content id,
   * which is stored as the description. Without JSON the MIME type stays "", so the PlayReady test
   * below is false and the tag URL becomes the play URL.
   */
  public static BeamInfo createBeamInfoFromTag(BeamTagObject beamTagObject) {
    BeamInfo beamInfo = null;
    if (beamTagObject == null) {
      return null;
    }
    Logger.verbose(logTag, "Beaming item: " + beamTagObject.getTitle());
    beamInfo = new BeamInfo();
    beamInfo.setTitle(beamTagObject.getTitle());
    String mimeType = "";
    if (beamTagObject.getJson() != null) {
      mimeType = beamTagObject.getJson().optString("data-mime-type");
      beamInfo.setMime(mimeType);
      beamInfo.setDescription(beamTagObject.getJson().optString("data-content-id"));
    }
    // A PlayReady initiator URL is stored apart from the play URL and marks the item protected; no
    // plain URL is set on this path.
    if (mimeType.contains("x-pv/playready.initiator")) {
      beamInfo.setInitiatorUrl(beamTagObject.getUrl());
      beamInfo.setProtected(true);
    } else {
      beamInfo.setUrl(beamTagObject.getUrl());
    }
    beamInfo.setParentId(beamTagObject.getThumbnailUrl());
    beamInfo.setGenre(beamTagObject.getDescription());
    beamInfo.setPlayNow(beamTagObject.isPlayNow());
    // The tag's type is converted to its string form, parsed into an ObjectType, and then mapped
    // to a UPnP class.
    setUpnpClassFromObjectType(ObjectType.fromString(beamTagObject.getType().toString()),
        beamInfo);
    beamInfo.setDuration(DurationFormatter.parseDuration(beamTagObject.getDuration(),
        MILLISECONDS));
    // Tag items get only the bandwidth header line, with no user-agent line.
    JSONObject metadata = new JSONObject();
    BeamInfoFactory.addBandwidthPreferenceToMetadata(metadata);
    beamInfo.setMetadata(metadata);
    return beamInfo;
  }

  public static BeamInfo createBeamInfoFromCustomUri(String uri) {
    BeamInfo beamInfo = null;
    String[] pathParts;
    String[] queryParts;

    if (null == uri) {
      return null;
    }

    if (!uri.startsWith("beam.example://beam/uri/")) {
      return null;
    }
    // replaceFirst treats its first argument as a regex, where each "." matches any character.
    // Splitting on "?" puts the path in part 0 and the query in part 1. Encoded values must not
    // contain a raw "/" or "?", because those would split the pairs. More than two parts is only
    // logged, and the extra parts are ignored.
    String[] uriParts = uri.replaceFirst("beam.example://beam/", "").split("\\?");
    if (uriParts.length > 2) {
      Logger.warn(logTag,
          "populateBeamInfoCustomUri uri not formatted correctly, splitting with mandatory and optional failed");
    }
    pathParts = uriParts[0].split("/");
    // With no query, "".split gives one empty element, so the query loop, which needs i + 1 <
    // length, runs zero times.
    queryParts = uriParts.length > 1 ? uriParts[1].split("[=&]") : "".split("[=&]");

    beamInfo = new BeamInfo();

    // Construct a Matcher to check mandatory part of the Beam-URI
    // and to retrieve mandatory properties
    Pattern uriPattern = Pattern.compile("(?i)^uri$");
    Pattern mimePattern = Pattern.compile("(?i)mime.type$");
    String mimeType = null;
    // Keys sit at even indexes and values at the next odd index; a trailing key without a value is
    // skipped. The MIME loop has no break, so the last key ending in "mime", any one character and
    // "type" (such as "mime-type" or "mime_type") wins.
    for (int i = 0; i + 1 < pathParts.length; i = i + 2) {
      Matcher mimeMatcher = mimePattern.matcher(pathParts[i]);
      if (mimeMatcher.find()) {
        try {
          mimeType = URLDecoder.decode(pathParts[i + 1], "UTF-8");
        } catch (UnsupportedEncodingException e1) {
          e1.printStackTrace();
        }
        beamInfo.setMime(mimeType);
        beamInfo.setObjectClass(upnpClassForMimeType(beamInfo.getMime()));
      }
    }
    // Without a MIME entry nothing more is parsed; the else branch logs the URI and returns null.
    if (mimeType != null) {
      String resourceUri = null;
      // The key must be exactly "uri", ignoring case, and the first such pair wins.
      for (int i = 0; i + 1 < pathParts.length; i = i + 2) {
        Matcher uriMatcher = uriPattern.matcher(pathParts[i]);
        if (uriMatcher.find()) {
          try {
            resourceUri = URLDecoder.decode(pathParts[i + 1], "UTF-8");
          } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
          }
          break;
        }
      }
      if (null == resourceUri) {
        Logger.error(logTag, "populateBeamInfoCustomUri uri missing " + uri);
        return null;
      }

      // As with tags, an initiator MIME type stores the resource as the initiator URL and marks
      // the item protected, instead of setting the play URL.
      if (mimeType.contains("x-pv/playready.initiator")) {
        beamInfo.setInitiatorUrl(resourceUri);
        beamInfo.setProtected(true);
      } else {
        beamInfo.setUrl(resourceUri);
      }

      // Construct Matchers to retrieve the optional properties
      // from the query part of the Beam-URI
      Pattern titlePattern = Pattern.compile("(?i)title");
      Pattern thumbPattern = Pattern.compile("(?i)thumbnailUrl");
      Pattern descriptionPattern = Pattern.compile("(?i)description");
      Pattern durationPattern = Pattern.compile("(?i)duration");
      Pattern contentIdPattern = Pattern.compile("(?i)content.id");
      Pattern playNowPattern = Pattern.compile("(?i)(playnow|play.now)");
      Pattern startPosPattern = Pattern.compile("(?i)startPosInMs");
      // Each query key is tested against the patterns in this order using find(), so a key only
      // has to contain the word; for example, "subtitle" sets the title. The first pattern that
      // matches takes the pair through continue. Keys that match no pattern are ignored.
      for (int i = 0; i + 1 < queryParts.length; i = i + 2) {
        Matcher titleMatcher = titlePattern.matcher(queryParts[i]);
        if (titleMatcher.find()) {
          try {
            beamInfo.setTitle(URLDecoder.decode(queryParts[i + 1], "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          continue;
        }
        Matcher thumbMatcher = thumbPattern.matcher(queryParts[i]);
        if (thumbMatcher.find()) {
          try {
            beamInfo.setParentId(URLDecoder.decode(queryParts[i + 1], "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          continue;
        }
        Matcher descriptionMatcher = descriptionPattern.matcher(queryParts[i]);
        if (descriptionMatcher.find()) {
          try {
            beamInfo.setGenre(URLDecoder.decode(queryParts[i + 1], "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          continue;
        }
        Matcher durationMatcher = durationPattern.matcher(queryParts[i]);
        if (durationMatcher.find()) {
          try {
            beamInfo.setDuration(DurationFormatter.parseDuration(
                URLDecoder.decode(queryParts[i + 1], "UTF-8"), MILLISECONDS));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          continue;
        }
        Matcher contentIdMatcher = contentIdPattern.matcher(queryParts[i]);
        if (contentIdMatcher.find()) {
          try {
            beamInfo.setDescription(URLDecoder.decode(queryParts[i + 1], "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          continue;
        }
        Matcher playNowMatcher = playNowPattern.matcher(queryParts[i]);
        if (playNowMatcher.find()) {
          String playNowMode = queryParts[i + 1];
          try {
            playNowMode = URLDecoder.decode(playNowMode, "UTF-8");
            // parseBoolean gives true only for "true" in any case; any other value, such as "1" or
            // "yes", sets play-now to false.
            boolean playNow = Boolean.parseBoolean(playNowMode);
            beamInfo.setPlayNow(playNow);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          continue;
        }
        Matcher startPosMatcher = startPosPattern.matcher(queryParts[i]);
        if (startPosMatcher.find()) {
          // A non-numeric start position is printed and the seek position is set to 0.
          int startPos = 0;
          try {
            startPos = Integer.parseInt(URLDecoder.decode(queryParts[i + 1], "UTF-8"));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          beamInfo.setSeekPos(startPos);
          continue;
        }
      }

      // The bandwidth line comes before the user-agent line in the proxyHeaders block.
      JSONObject metadata = new JSONObject();
      addBandwidthPreferenceToMetadata(metadata);
      addUserAgentToMetadata(metadata);
      beamInfo.setMetadata(metadata);
    } else {
      Logger.error(logTag, "populateBeamInfoCustomUri mime type missing " + uri);
      return null;
    }
    return beamInfo;
  }

  /**
   * Wraps a bare video URL with class UpnpClass.VIDEO and the default header lines. No MIME type,
   * title or id is set.
   */
  public static BeamInfo createBeamInfoFromVideoUrl(String url) {
    BeamInfo beamInfo = null;
    if (null == url) {
      return null;
    }
    beamInfo = new BeamInfo();
    beamInfo.setUrl(url);
    beamInfo.setObjectClass(UpnpClass.VIDEO);
    JSONObject metadata = new JSONObject();
    addBandwidthPreferenceToMetadata(metadata);
    addUserAgentToMetadata(metadata);
    beamInfo.setMetadata(metadata);

    return beamInfo;
  }

  /**
   * Builds an item from a map keyed by the SDK's metadata names; absent keys read as null. The
   * protocol-info entry must be present, because its text is searched for CONTENTPROTECTIONTYPE to
   * set the protected flag.
   */
  public static BeamInfo createBeamInfoFromMap(HashMap<String, String> infoMap) {
    BeamInfo beamInfo = null;
    if (null == infoMap) {
      return null;
    }
    beamInfo = new BeamInfo();
    String bookmark = infoMap.get(Metadata.BOOKMARK.getTwonkyValue());
    String url = bookmark;
    // A null bookmark leaves the URL null, since prepareUrl catches the failure.
    url = prepareUrl(url);
    beamInfo.setUrl(url);
    beamInfo.setSeekPos(0L);
    // Takes the next counter value as the id, so the fallback title below can include it.
    beamInfo.setId(nextContentId.toString());
    nextContentId++;
    String mimeType = infoMap.get(Metadata.RESOURCE_MIMETYPE.getTwonkyValue());
    beamInfo.setMime(mimeType);
    beamInfo.setPlayNow(false);
    String title = infoMap.get(Metadata.TITLE.getTwonkyValue());
    // Without a title the item is named from its MIME type and id, e.g. the video prefix followed
    // by " 3".
    if (title == null) {
      title = proxyPrefixForMimeType(beamInfo.getId(), beamInfo.getMime());
    }
    beamInfo.setTitle(title);
    JSONObject metadata = new JSONObject();
    BeamInfoFactory.addBandwidthPreferenceToMetadata(metadata);
    addUserAgentToMetadata(metadata);
    beamInfo.setMetadata(metadata);
    String objectTypeStr = infoMap.get(Metadata.OBJECTTYPE.getTwonkyValue());
    ObjectType objectType = ObjectType.fromString(objectTypeStr);
    setUpnpClassFromObjectType(objectType, beamInfo);
    beamInfo.setAutoPlay(false);
    beamInfo.setParentId(infoMap.get(Metadata.ICON.getTwonkyValue()));
    String durationString = infoMap.get(Metadata.RESOURCE_DURATION.getTwonkyValue());
    beamInfo.setDuration(DurationFormatter.parseDuration(durationString,
        MILLISECONDS));
    beamInfo.setAlbumArtUri(infoMap.get(Metadata.CHANNEL_NAME.getTwonkyValue()));
    beamInfo.setArtist(infoMap.get(Metadata.ALBUM.getTwonkyValue()));
    beamInfo.setAlbum(infoMap.get(Metadata.ARTIST.getTwonkyValue()));
    beamInfo.setGenre(infoMap.get(Metadata.DESCRIPTION.getTwonkyValue()));
    beamInfo.setBookmark(infoMap.get(Metadata.BOOKMARK.getTwonkyValue()));
    beamInfo.setResourceUri(infoMap.get(Metadata.RESOURCE_URI.getTwonkyValue()));
    boolean drm = infoMap.get(Metadata.RESOURCE_PROTOCOLINFO.getTwonkyValue()).indexOf(
        "CONTENTPROTECTIONTYPE") != -1 ? true : false;
    beamInfo.setProtected(drm);

    return beamInfo;
  }

  /**
   * The "url" key sets the URL; without it the URL stays unset. The id comes from data-content-id.
   * Without it, the id is the counter's current value, and the counter is advanced.
   */
  private static BeamInfo beamInfoFromJson(JSONObject jsonObject) {
    if (jsonObject == null) {
      return null;
    }

    BeamInfo beamInfo = new BeamInfo();
    try {
      beamInfo.setUrl(jsonObject.getString("url"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    beamInfo.setSeekPos(0L);
    String dataContentId = nextContentId.toString();
    if (jsonObject.has("data-content-id")) {
      try {
        dataContentId = jsonObject.getString("data-content-id");
      } catch (JSONException e) {
        e.printStackTrace();
        nextContentId++;
      }
      Logger.verbose(logTag, "Content ID is = " + dataContentId);
    } else {
      nextContentId++;
    }
    beamInfo.setId(dataContentId);
    String dataMimeType = "";
    if (jsonObject.has("data-mime-type")) {
      try {
        dataMimeType = jsonObject.getString("data-mime-type");
        beamInfo.setMime(dataMimeType);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Only the exact type "x-pv/playready.initiator" reads data-playnow. Any value other than
      // "true" (ignoring case) gives false. Other types leave play-now untouched.
      if (dataMimeType.equals("x-pv/playready.initiator")) {
        boolean playnowMode = false;
        if (jsonObject.has("data-playnow")) {
          try {
            String modeString = jsonObject.getString("data-playnow");
            if (modeString.equalsIgnoreCase("true")) {
              playnowMode = true;
            } else {
              playnowMode = false;
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        Logger.verbose(logTag, "playnowMode is = " + playnowMode);
        beamInfo.setPlayNow(playnowMode);
      }
    }
    // The class is derived after the MIME block, so a missing or unreadable MIME type gives ITEM.
    UpnpClass upnpClass = upnpClassForMimeType(beamInfo.getMime());
    beamInfo.setObjectClass(upnpClass);

    if (jsonObject.has("title")) {
      try {
        beamInfo.setTitle(jsonObject.getString("title"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // parent id used to store album art
    if (jsonObject.has("thumbnail")) {
      try {
        beamInfo.setParentId(jsonObject.getString("thumbnail"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if (jsonObject.has("thumbnail_url")) {
      try {
        beamInfo.setParentId(jsonObject.getString("thumbnail_url"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (jsonObject.has("description")) {
      try {
        beamInfo.setGenre(jsonObject.getString("description"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return beamInfo;
  }

  /**
   * Items whose MIME property is "media_store_item" go to the media-store builder. All others take
   * their URL from the bookmark through prepareUrl, so a followMoved bookmark makes network
   * requests here.
   */
  public static BeamInfo createBeamInfoFromListItem(ListItem listItem) {
    if (listItem == null) {
      return null;
    }
    String mediaType = listItem.getProperty(Metadata.RESOURCE_MIMETYPE);
    if ("media_store_item".equals(mediaType)) {
      return beamInfoFromMediaStoreItem(listItem);
    }
    BeamInfo beamInfo = new BeamInfo();
    String bookmark = listItem.getBookmark().toString();
    String url = bookmark;
    url = prepareUrl(url);
    beamInfo.setUrl(url);
    beamInfo.setSeekPos(0L);
    beamInfo.setId(nextContentId.toString());
    nextContentId++;
    String mimeType = listItem.getProperty(Metadata.RESOURCE_MIMETYPE);
    beamInfo.setMime(mimeType);
    beamInfo.setPlayNow(false);
    String title = listItem.getProperty(Metadata.TITLE);
    if (title == null) {
      title = proxyPrefixForMimeType(beamInfo.getId(), beamInfo.getMime());
    }
    beamInfo.setTitle(title);
    JSONObject metadata = new JSONObject();
    BeamInfoFactory.addBandwidthPreferenceToMetadata(metadata);
    addUserAgentToMetadata(metadata);
    beamInfo.setMetadata(metadata);
    // The item's MEDIATYPE selects which resources' protocol info the loop below keeps.
    String mModate = listItem.getProperty(Metadata.MEDIATYPE);
    String objectClass = listItem.getProperty(Metadata.OBJECTCLASS);
    setUpnpClassFromString(objectClass, beamInfo);

    beamInfo.setAutoPlay(false);

    // parent id used to store album art
    beamInfo.setParentId(listItem.getProperty(Metadata.ICON));
    String durationString = listItem.getProperty(Metadata.RESOURCE_DURATION);
    beamInfo.setDuration(DurationFormatter.parseDuration(durationString, MILLISECONDS));
    beamInfo.setFileSize(DurationFormatter.parseDate(listItem.getProperty(Metadata.DATE)));
    beamInfo.setAlbumArtUri(listItem.getProperty(Metadata.CHANNEL_NAME));
    beamInfo.setArtist(listItem.getProperty(Metadata.ALBUM));
    // The album artist is preferred, with the artist as the fallback when it is absent.
    String album = listItem.getProperty(Metadata.ALBUM_ARTIST);
    if (album == null) {
      album = listItem.getProperty(Metadata.ARTIST);
    }
    beamInfo.setAlbum(album);
    beamInfo.setGenre(listItem.getProperty(Metadata.DESCRIPTION));
    beamInfo.setBookmark(listItem.getBookmark().toString());
    // The protocol-info value from getProperty drives the DTCP and random-access checks. The loop
    // collects each indexed entry whose resource media type equals the item's.
    String protocolInfos = listItem.getProperty(Metadata.RESOURCE_PROTOCOLINFO);
    int number = listItem.getPropertyCount(Metadata.RESOURCE_PROTOCOLINFO);
    for (int i = 0; i < number; i++) {
      String protocolInfo = listItem.getPropertyAt(Metadata.RESOURCE_PROTOCOLINFO, i);
      String resourceMediaType = listItem.getPropertyAt(Metadata.RESOURCE_MEDIATYPE, i);
      if (TextUtils.equals(resourceMediaType, mModate)) {
        beamInfo.addProtocolInfo(protocolInfo);
      }
    }
    // The item counts as protected if its string form mentions CONTENTPROTECTIONTYPE anywhere, or
    // if its protocol info names the DTCP type.
    boolean drm = (listItem.toString().indexOf("CONTENTPROTECTIONTYPE") != -1)
        || (protocolInfos != null && protocolInfos.contains("application/x-dtcp1"));
    beamInfo.setProtected(drm);
    beamInfo.setResourceUri(listItem.getProperty(Metadata.RESOURCE_URI));
    beamInfo.setDownloadItem("true".equals(listItem
        .getProperty(DownloadMetadata.IS_DOWNLOAD_ITEM)));
    String byteSeek = listItem.getProperty(Metadata.RESOURCE_CANBYTESEEK);
    String timeSeek = listItem.getProperty(Metadata.RESOURCE_CANTIMESEEK);
    // Same rule as for bookmarks: random access is false only with DLNA.ORG_OP present and neither
    // seek flag equal to 1; a missing flag counts as seekable.
    if (!TextUtils.isEmpty(protocolInfos)
        && protocolInfos.contains("DLNA.ORG_OP")) {
      boolean randomAccess = true;
      boolean byteSeekable = true;
      try {
        byteSeekable = Integer.parseInt(byteSeek) == 1;
      } catch (NumberFormatException e) {
        Logger.debug(logTag, "populateBeamInfoListItem byteseek value missing");
      }
      boolean timeSeekable = true;
      try {
        timeSeekable = Integer.parseInt(timeSeek) == 1;
      } catch (NumberFormatException e) {
        Logger.debug(logTag, "populateBeamInfoListItem bytetime value missing");
      }
      randomAccess = !(!byteSeekable && !timeSeekable);
      if (randomAccess) {
        beamInfo.setRandomAccess(true);
      } else {
        beamInfo.setRandomAccess(false);
      }
    } else {
      beamInfo.setRandomAccess(true);
    }
    // A numeric stored playback position replaces the seek position of 0 set earlier. Otherwise a
    // warning is logged and 0 stays.
    String playbackPositionString = listItem.getProperty(DownloadMetadata.PLAYBACK_POSITION);
    if (playbackPositionString != null) {
      int position = 0;
      try {
        position = Integer.parseInt(playbackPositionString);
        beamInfo.setSeekPos(position);
      } catch (NumberFormatException e) {
        Logger.warn(logTag,
            "populateBeamInfoListItem() could not parse seek position");
      }
    }
    return beamInfo;
  }

  /**
   * The label's subtitle serves as both URL and resource URI, and its description holds the class
   * string. The MIME type is the "media_store_item" marker, the text fields are set to "", and the
   * duration is 0.
   */
  private static BeamInfo beamInfoFromContentItem(LabelSource librarySource) {
    if (librarySource == null) {
      return null;
    }
    BeamInfo beamInfo = new BeamInfo();

    beamInfo.setUrl(librarySource.getSubtitle());
    beamInfo.setSeekPos(0L);
    beamInfo.setId(nextContentId.toString());
    nextContentId++;
    beamInfo.setMime("media_store_item");
    beamInfo.setPlayNow(false);
    beamInfo.setTitle(librarySource.getTitle());
    JSONObject metadata = new JSONObject();
    BeamInfoFactory.addBandwidthPreferenceToMetadata(metadata);
    addUserAgentToMetadata(metadata);
    beamInfo.setMetadata(metadata);
    String objectClass = librarySource.getDescription();
    setUpnpClassFromString(objectClass, beamInfo);
    beamInfo.setAutoPlay(false);

    beamInfo.setDuration(0L);
    beamInfo.setAlbumArtUri("");
    beamInfo.setArtist("");
    beamInfo.setAlbum("");
    beamInfo.setGenre("");
    beamInfo.setResourceUri(librarySource.getSubtitle());
    return beamInfo;
  }

  /**
   * Returns null when the item has no bookmark. The bookmark string is both URL and resource URI,
   * without going through prepareUrl. The item is protected when the URL contains NmcManager's
   * secured directory or "mpg-tts". The duration is fixed at 0.
   */
  private static BeamInfo beamInfoFromMediaStoreItem(ListItem listItem) {
    if (listItem == null) {
      return null;
    }
    BeamInfo beamInfo = new BeamInfo();

    Bookmark bookmark = listItem.getBookmark();
    if (bookmark == null) {
      return null;
    }
    String url = bookmark.toString();
    if (url == null) {
      return null;
    }
    beamInfo.setUrl(url);
    beamInfo.setSeekPos(0L);
    beamInfo.setId(nextContentId.toString());
    nextContentId++;
    beamInfo.setMime("media_store_item");
    beamInfo.setPlayNow(false);
    beamInfo.setTitle(listItem.getProperty(Metadata.TITLE));
    JSONObject metadata = new JSONObject();
    BeamInfoFactory.addBandwidthPreferenceToMetadata(metadata);
    addUserAgentToMetadata(metadata);
    beamInfo.setMetadata(metadata);
    String objectClass = listItem.getProperty(Metadata.OBJECTCLASS);
    setUpnpClassFromString(objectClass, beamInfo);
    beamInfo.setAutoPlay(false);

    beamInfo.setDuration(0L);
    beamInfo.setFileSize(DurationFormatter.parseDate(listItem.getProperty(Metadata.DATE)));
    beamInfo.setAlbumArtUri(listItem.getProperty(Metadata.CHANNEL_NAME));
    beamInfo.setArtist(listItem.getProperty(Metadata.ALBUM));
    beamInfo.setAlbum(listItem.getProperty(Metadata.ARTIST));
    beamInfo.setGenre(listItem.getProperty(Metadata.DESCRIPTION));
    beamInfo.setResourceUri(bookmark.toString());
    beamInfo.setDownloadItem("true".equals(listItem
        .getProperty(DownloadMetadata.IS_DOWNLOAD_ITEM)));

    boolean drm = url.indexOf(NmcManager.getSecuredDir()) != -1
        || url.indexOf("mpg-tts") != -1 ? true : false;
    beamInfo.setProtected(drm);
    String playbackPositionString = listItem.getProperty(DownloadMetadata.PLAYBACK_POSITION);
    int position = 0;
    if (playbackPositionString != null) {
      try {
        position = Integer.parseInt(playbackPositionString);
        beamInfo.setSeekPos(position);
      } catch (NumberFormatException e) {
        Logger.warn(logTag,
            "populateBeamInfoMediaStoreListItem() could not parse seek position");
      }
    }
    return beamInfo;
  }

  /**
   * Returns the URL to play. Redirect chains are resolved for "followMoved" URLs, and a podtrac
   * redirect segment is removed from plain http podtrac URLs. Other URLs are returned unchanged.
   */
  private static String prepareUrl(String url) {
    Logger
        .verbose(logTag, "prepareUrl() " + url);

    try {
      // Redirect resolution starts at hop 0, so the hop limit counts from this call.
      if (url.startsWith("followMoved")) { // special protocol to resolve
        // redirections
        // strip, just got redirected endpoint
        url = followRedirects(url, 0);
      } else {
        Uri uri = Uri.parse(url);
        if (uri != null) {
          String host = uri.getHost();
          String scheme = uri.getScheme();
          // URLs without a host or scheme, and "uuid" URLs, are left as they are.
          if ((host != null) && (scheme != null) && !scheme.equals("uuid")) {
            if (host.contains("podtrac.com") && scheme.equals("http")) {
              // Strip out the podtrac redirect
              Logger.debug(logTag, "prepareUrl() podtrac");
              url = url.replaceAll("www.podtrac.com/pts/redirect..../", "");
            }
          }
        }
      }
    } catch (Exception e) {
      // A null URL throws inside the try; the error is logged and the input is returned unchanged.
      Logger.error(logTag, "prepareUrl() error " + e);
    }

    return url;
  }

  public static boolean isPlayReadyInitiator(JSONObject jsonObject) {
    boolean hasInitiatorUrl = false;
    if (jsonObject != null) {
      // optString returns "" for a missing key, so the isEmpty test also covers absence. Using
      // contains lets a type with extra parameters still count.
      String mimeType = jsonObject.optString("data-mime-type");
      if (!TextUtils.isEmpty(mimeType)
          && mimeType.contains("x-pv/playready.initiator")) {
        hasInitiatorUrl = true;
      }
    }
    return hasInitiatorUrl;
  }

  public static ArrayList<BeamInfo> beamInfosFromCustomUriAction(CustomUriAction action) {
    ArrayList<BeamInfo> beamInfos = null;
    if (action == null) {
      return null;
    }
    beamInfos = new ArrayList<BeamInfo>();
    // Empties the action's contentUris: each pass builds an item from the first URI and then
    // removes it. Building must come before removal, because the builder reads index 0. When
    // action.beamInfo is set, every entry is that same instance.
    while (action.contentUris.size() > 0) {
      beamInfos.add(beamInfoFromCustomUriAction(action));
      action.contentUris.remove(0);
    }
    return beamInfos;
  }

  private static BeamInfo beamInfoFromCustomUriAction(CustomUriAction action) {
    if (action == null) {
      return null;
    }
    BeamInfo beamInfo = new BeamInfo();
    Logger.verbose(logTag, action.toString());
    // Order of precedence: a ready BeamInfo on the action, then its JSON metadata, then its
    // individual fields.
    if (action.beamInfo != null) {
      beamInfo = action.beamInfo;
    } else if (action.metadata != null) {
      beamInfo = beamInfoFromJson(action.metadata);
    } else {
      // Action fields only fill what the new item still lacks. The URL goes through prepareUrl,
      // and the raw URI becomes the resource URI.
      if (TextUtils.isEmpty(beamInfo.getUrl())) {
        beamInfo.setUrl(prepareUrl(action.contentUris.get(0)));
      }
      if (TextUtils.isEmpty(beamInfo.getBookmark())) {
        beamInfo.setBookmark(action.bookmark);
      }
      if (TextUtils.isEmpty(beamInfo.getBookmark())) {
        beamInfo.setSeekPos(action.seekPos);
      }
      if (!beamInfo.isProtected()) {
        beamInfo.setProtected(action.isProtected);
      }
      if (TextUtils.isEmpty(beamInfo.getTitle())) {
        beamInfo.setTitle(action.title);
      }
      // A non-empty action bookmark always replaces the item's bookmark.
      if (!TextUtils.isEmpty(action.bookmark)) {
        beamInfo.setBookmark(action.bookmark);
      }
      if (TextUtils.isEmpty(beamInfo.getResourceUri())) {
        beamInfo.setResourceUri(action.contentUris.get(0));
      }
      // Play-now is true only when the action's type is PLAY_NOW.
      beamInfo.setPlayNow(CustomUriType.PLAY_NOW.equals(action.type));
    }
    // Headers are added only when the item has no metadata yet, so metadata carried by a ready
    // BeamInfo is kept.
    if (beamInfo.getMetadata() == null) {
      JSONObject metadata = new JSONObject();
      BeamInfoFactory.addBandwidthPreferenceToMetadata(metadata);
      beamInfo.setMetadata(metadata);
    }
    beamInfo.setAutoPlay(false);
    // The MIME type is guessed from the first URI when missing. contentUris is non-empty here
    // because the calling loop only runs while it holds an entry.
    if (TextUtils.isEmpty(beamInfo.getMime())) {
      beamInfo.setMime(MimeTypeResolver.getMimeType(action.contentUris.get(0)));
    }
    // The class is changed only when it is null or ITEM. The action's class wins unless it is also
    // ITEM; otherwise the class comes from the MIME type. Example: MIME "audio/mpeg" with an
    // action class of ITEM gives AUDIO_ITEM.
    if (beamInfo.getObjectClass() == null
        || UpnpClass.ITEM.equals(beamInfo.getObjectClass())) {
      if (action.objectClass != null && !UpnpClass.ITEM.equals(action.objectClass)) {
        beamInfo.setObjectClass(action.objectClass);
      } else {
        beamInfo.setObjectClass(upnpClassForMimeType(beamInfo.getMime()));
      }
    }
    return beamInfo;
  }
}
