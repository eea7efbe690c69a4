package com.pv.twonkysdk;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Enums and helper types used across the SDK.
 */
public class Enums {

  /**
   * Cache of keys built by toMetadataKey, shared by all callers. It gains one entry for each
   * string that matched neither a Metadata constant nor an earlier entry, and nothing here ever
   * removes entries.
   */
  private static Collection<MetadataKey> dynamicKeys = new LinkedList<MetadataKey>();

  /**
   * Returns a Bookmark object.
   * If the string is a well-known bookmark, that enum value is returned; otherwise a plain bookmark wrapping the string is built.
   * Returns null if the string is null.
   * @param bookmarkValue A bookmark string.
   */
  public static Bookmark toBookmark(String bookmarkValue) {
    // A null input gives a null result, not an exception.
    Bookmark bookmark = null;
    if (bookmarkValue != null) {
      // Well-known strings come back as the enum constant, so callers get the same instance every
      // time for those values.
      bookmark = WellKnownBookmark.fromString(bookmarkValue);
      if (bookmark == null) {
        // The wrapper matches by exact, case-sensitive string equality. This factory never wraps a
        // string that a WellKnownBookmark already covers.
        bookmark = new Bookmark() {
          final String value = bookmarkValue;
          // Each call returns an equal but distinct String instance, so compare bookmarks with
          // equals or matches, never with ==.
          public String toString() { return new String(value); }
          public boolean matches(String value) { return this.value.equals(value); }
          // Matching goes through toString, so a wrapper and a WellKnownBookmark with the same
          // text match each other.
          public boolean matches(Bookmark bm) { return bm != null ? matches(bm.toString()) : false; }
        };
      }
    }
    return bookmark;
  }

  /**
   * Returns a MetadataKey object.
   * Returns the well-known Metadata key matching the string, a key that was already built for it, or a newly built key.
   * @param keyValue A metadata key string such as "upnp:class" or "Object@childCount"
   */
  public static MetadataKey toMetadataKey(String keyValue) {
    // Unlike toBookmark, a null key is rejected here instead of being returned as null.
    if (keyValue == null)
      throw new IllegalArgumentException("Metadata key string can't be null.");

    // Starts by trying to parse the value into a well known metadata key
    for (Metadata meta : Metadata.values()) {
      // String.matches treats keyValue as a regular expression that must match the whole stored
      // value. A '.' in keyValue matches any character, and a malformed pattern such as "a[b"
      // throws PatternSyntaxException.
      if ((meta.getTwonkyValue() != null && meta.getTwonkyValue().matches(keyValue)) ||
          (meta.getUpnpValue() != null && meta.getUpnpValue().matches(keyValue)))
        return meta;
    }

    // If it isn't a well known metadata key, then it could either have already been built, or needs to be built dynamically.
    for (MetadataKey key : dynamicKeys) {
      if ((key.getTwonkyValue() != null && key.getTwonkyValue().matches(keyValue)) ||
          (key.getUpnpValue() != null && key.getUpnpValue().matches(keyValue)))
        return key;
    }

    // The key hasn't been built yet, so let's construct it.
    MetadataKey key = new MetadataKey() {
      private String value = keyValue;
      public String toString() { return value; }
      // Here the argument is the regular expression and the stored value is the text it is tested
      // against. This is the opposite direction from the lookup loops above.
      public boolean matches(String value) { return this.value.matches(value); }
      // A dynamic key reports the same string as both its Twonky and UPnP value.
      public String getTwonkyValue() { return value; }
      public String getUpnpValue() { return value; }
    };
    dynamicKeys.add(key);
    return key;
  }

  /**
   * Returns a Label object wrapping the given string.
   * @param labelValue A label string.
   */
  public static Label toLabel(String labelValue) {
    // A null labelValue is accepted, and toString then returns null.
    return new Label() {
      final String value = labelValue;
      public String toString() { return value; }
    };
  }

  /**
   * Represents if a string matches the enum value.
   */
  public static interface Matcher2 {
    /**
     * Returns whether or not value matches the Enum value.
     * @param value
     */
    boolean matches(String value);
  }

  /**
   * Label interface.
   */
  public static interface Label {
    public abstract String toString();
  }

  /**
   * Metadata key interface.
   * This interface allows you to construct a metadata key on the fly.
   */
  public static interface MetadataKey extends Matcher2 {
    /**
     * Returns the twonky value of the metadata key.
     * This method is allowed to return null :)
     */
    public String getTwonkyValue();

    /**
     * Returns the upnp value of the metadata key.
     * This method is allowed to return null.
     */
    public String getUpnpValue();

    /**
     * Represents a metadata key.
     * Not necessarily a "key" in the "key/value/pair" sense, but rather a well known name for a metadata field.
     */
    public String toString();
  }

  /**
   * Well-known metadata keys.
   * Each key has a Twonky value, a UPnP value, or both. Where only the UPnP value is given, it is used as the Twonky value too.
   */
  public static enum Metadata implements MetadataKey {

    /** A bookmark is a unique identifier for an object. */
    BOOKMARK("nmc:bookmark", null),

    /** Indicates whether the remote object is a folder. */
    ISDIRECTORY("nmc:isDirectory", null),

    /** The icon of the object. */
    ICON("nmc:icon", null),

    /** A unique identifier for this object per device. */
    HASHCODE("nmc:hashCode", null),

    /** A unique identifier for the server device associated with this object. */
    SERVERHASHCODE("nmc:serverHashCode", null),

    /** The top-level device HashCode for this object's device. */
    PARENTDEVICE("nmc:parentDevice", null),

    /** Additional information that is not stored in the core metadata. */
    EXTRA_INFO("ExtraInfo", null),

    /** The whole XML document if one exists. */
    XML("XML", null),

    /** Represents an item's album. */
    ALBUM("Album", "upnp:album"),

    /** The number of albums the item is a member of. */
    ALBUM_COUNT("Album.Count", null),

    /** A URI that points to this item's album art. */
    ALBUMARTURI("AlbumArtURI", "upnp:albumArtURI"),

    /** The number of cover art URIs for this content. */
    ALBUMARTURI_COUNT("AlbumArtURI.Count", null),

    /** An artist for this object. */
    ARTIST("Artist", "upnp:artist"),

    /** The number of artists for this content. */
    ARTIST_COUNT("Artist.Count", null),

    CHILDCOUNT("Object@childCount", null),

    /** The creator of this object. */
    CREATOR("Creator", "dc:creator"),

    /** The date associated with this object. */
    DATE("Date", "dc:date"),

    /** The genre of this object. */
    GENRE("Genre", "upnp:genre"),

    /** The number of genres this item is a member of. */
    GENRE_COUNT("Genre.Count", null),

    /** Whether this object is searchable. */
    ISSEARCHABLE("Object@searchable", null),

    /** This object's metadata media type. Music, video, etc. */
    MEDIATYPE("MediaType", null),

    /** The upnp object class. */
    OBJECTCLASS("ObjectClass", "upnp:class"),

    /** The uPnP object id. */
    OBJECTID("Object@id", "@id"),

    /** The object type. For instance, video, photo, or container. */
    OBJECTTYPE("ObjectType", null),

    /** The object's bookmark on its origin server. */
    ORIGIN_SERVER_BOOKMARK("OriginServerBookmark", null),

    /** The containing parent object's ID value. */
    PARENTID("Object@parentID", null),

    /** Whether the object supports byte seek. */
    RESOURCE_CANBYTESEEK("Resource@CanByteSeek", null),

    /** Whether the object supports time seek. */
    RESOURCE_CANTIMESEEK("Resource@CanTimeSeek", null),

    /** Current number of resources */
    RESOURCE_COUNT("Resource.Count", null),

    /** Whether the object supports DTCP COPY. */
    RESOURCE_DTCP_CANCOPY("Resource@DtcpCanCopy", null),

    /** Whether the object supports DTCP MOVE. */
    RESOURCE_DTCP_CANMOVE("Resource@DtcpCanMove", null),

    /** Length of object. */
    RESOURCE_DURATION("Resource@Duration", "res@duration"),

    /** Whether the object is transcoded from its pure state. */
    RESOURCE_ISTRANSCODED("Resource@IsTranscoded", null),

    /** The media type of the object. */
    RESOURCE_MEDIATYPE("Resource@MediaType", null),

    /** The MIME type of the resource. */
    RESOURCE_MIMETYPE("Resource@MIMEType", null),

    RESOURCE_PROTOCOLINFO("Resource@ProtocolInfo", "@protocolInfo"),

    RESOURCE_RESOLUTION("Resource@Resolution", "res@resolution"),

    RESOURCE_SIZE("Resource@Size", "res@size"),

    /** The URI of the resource. */
    RESOURCE_URI("Resource@URI", null),

    /** The protocols supported by the object. */
    SUPPORTED("Supported", null),

    /** The title for the object. Not necessarily the file name. */
    TITLE("Title", "dc:title"),

    TRACK_NUMBER("TrackNumber", null),

    TRACK_URI("TrackURI", null),

    /** A rating for this object. */
    USERRATING("UserRating", "pv:rating"),

    // This is a bunch of "well known" non-twonky metadata fields
    DESCRIPTION(null, "dc:description"),
    ACTOR(null, "upnp:actor"),
    AUTHOR(null,  "upnp:author"),
    ALBUM_ARTIST(null, "upnp:albumArtist"),
    ORIGINAL_TRACK_NUMBER(null, "upnp:originalTrackNumber"),
    EPISODE_COUNT(null, "upnp:episodeCount"),
    EPISODE_NUMBER(null, "upnp:episodeNumber"),
    SERIES_TITLE(null, "upnp:seriesTitle"),
    DIRECTOR(null, "upnp:director"),
    RATING(null, "upnp:rating"),
    CHANNEL_NUMBER(null, "upnp:channelNr"),
    CHANNEL_NAME(null, "upnp:channelName"),
    LONG_DESCRIPTION(null, "upnp:longDescription"),
    RECORDABLE(null, "upnp:recordable"),
    LAST_PLAYED(null, "pv:lastPlayedTime"),
    PLAY_COUNT(null, "pv:playcount"),
    SMART_PLAYLIST(null, "pv:smartplaylist"),
    ONLINE_ITEM(null, "pv:online_item"),
    ONLINE_SOURCE(null, "pv:online_source"),
    ONLINE_SERVICE_TITLE(null, "pv:onlineServiceTitle"),
    ONLINE_SERVICE_NAME(null, "pv:onlineServiceName"),
    ONLINE_SERVICE_ACCESS_COUNT(null, "pv:onlineServiceAccessCount"),
    MODIFICATION_TIME(null, "pv:modificationTime"),
    ADDED_TIME(null, "pv:addedTime"),
    LAST_UPDATED(null, "pv:lastUpdated"),
    AV_KEYWORDS(null, "pv:avKeywords"),
    AV_MEDIACLASS(null, "av:mediaClass"),
    CAPTURE_DATE(null, "pv:capturedate"),
    REFID(null, "@refID"),

    ISREMOTEPUSH("IsRemotePush", null),

    ISLOCAL("isLocalDevice", null),

    ISREMOTEDEVICE("isRemoteDevice", null),

    SEARCH_CAPABILITIES("twonkysdk:searchCababilities", null),
    SORT_CAPABILITIES("twonkysdk:sortCapabilities", null),

    TWONKY_SUPPORTED_MEDIA("TwonkySupportedMedia", null),

    // Device metadata.

    UDN("UDN", null),
    AGGREGATING("aggregating", null),
    BASEURL("baseURL", null),
    /**
     * This has the same Twonky value as UDN, which is declared earlier, so lookups by "UDN"
     * resolve to UDN.
     */
    DEVICEID("UDN", null),
    DEVICENAME("friendlyName", null),
    DLNAVERSION("dlnaVersion", null),
    DTCPMOVESUPPORT("dtcpMoveSupport", null),
    DTCPCOPYSUPPORT("dtcpCopySupport", null),
    DTCPMOVESUPPORTEDFORMATS("dtcpMoveSupportedFormats", null),
    ISINTERNALDEVICE("isInternalDevice", null),
    /**
     * This has the same Twonky value as ISLOCAL, which is declared earlier, so lookups by
     * "isLocalDevice" resolve to ISLOCAL.
     */
    ISLOCALDEVICE("isLocalDevice", null),
    ISPROXYSERVER("isProxyServer", null),
    MANUFACTURER("manufacturer", null),
    MODELDESCRIPTION("modelDescription", null),
    MODELNAME("modelName", null),
    MODELNUMBER("modelNumber", null),
    PLAYLISTSUPPORT("playlistSupport", null),
    UPNPVERSION("upnpVersion", null),

    /** Indicates whether the remote object is beam content. */
    ISBEAMCONTENT("IsBeamContent", null),

    UPLOAD_CAPABILITIES(null, "dlna:X_DLNACAP"),

    WELL_KNOWN_BOOKMARKS(null, "wellKnownBookmark"),
    ;

    private final String mTwonkyValue;
    private final String mUpnpValue;

    Metadata(String twonkyValue, String upnpValue) {
      // When only a UPnP value is given, it also becomes the Twonky value. For example,
      // DESCRIPTION reports "dc:description" for both. Every constant supplies at least one
      // non-null value, so toString never returns null.
      mTwonkyValue = (twonkyValue == null ? upnpValue : twonkyValue);
      mUpnpValue = upnpValue;
    }

    @Override
    public String toString() {
      return mTwonkyValue;
    }

    @Override
    public boolean matches(String str) {
      // This uses exact, case-sensitive equality against either value, and null input never
      // matches.
      return (mTwonkyValue != null && mTwonkyValue.equals(str)) || (mUpnpValue != null && mUpnpValue.equals(str));
    }

    @Override
    public String getTwonkyValue() {
      return mTwonkyValue;
    }

    @Override
    public String getUpnpValue() {
      return mUpnpValue;
    }
  }

  /**
   * Many actions require bookmarks to identify what object they are focused on. Well-known bookmarks are bookmarks that can be used to set
   * the focus without additional information.
   */
  public static enum WellKnownBookmark implements Bookmark {
    MUSIC(".,music", ObjectType.AUDIO),

    MUSIC_ALL(".,music/all", ObjectType.AUDIO),
    MUSIC_PLAYLISTS(".,music/playlists", ObjectType.AUDIO),
    MUSIC_GENRE(".,music/genre", ObjectType.AUDIO),
    MUSIC_ARTISTS(".,music/artists", ObjectType.AUDIO),
    MUSIC_ALBUMS(".,music/albums", ObjectType.AUDIO),
    MUSIC_FOLDERS(".,music/folders", ObjectType.AUDIO),
    MUSIC_RATING(".,music/rating", ObjectType.AUDIO),
    MUSIC_ARTISTINDEX(".,music/artistindex", ObjectType.AUDIO),
    MUSIC_ARTISTALBUM(".,music/artistalbum", ObjectType.AUDIO),
    MUSIC_GENREARTISTALBUM(".,music/genreartistalbum", ObjectType.AUDIO),

    PICTURES(".,picture", ObjectType.IMAGE),

    PICTURES_ALL(".,picture/all", ObjectType.IMAGE),
    PICTURES_PLAYLISTS(".,picture/playlists", ObjectType.IMAGE),
    PICTURES_FOLDERS(".,picture/folders", ObjectType.IMAGE),
    PICTURES_DATE(".,picture/date", ObjectType.IMAGE),
    PICTURES_ALBUMS(".,picture/albums", ObjectType.IMAGE),
    PICTURES_KEYWORDS(".,picture/keywords", ObjectType.IMAGE),
    PICTURES_RATING(".,picture/rating", ObjectType.IMAGE),

    VIDEO(".,video", ObjectType.VIDEO),

    VIDEO_ALL(".,video/all", ObjectType.VIDEO),
    VIDEO_PLAYLISTS(".,video/playlists", ObjectType.VIDEO),
    VIDEO_GENRE(".,video/genre", ObjectType.VIDEO),
    VIDEO_ACTORS(".,video/actors", ObjectType.VIDEO),
    VIDEO_ALBUMS(".,video/albums", ObjectType.VIDEO),
    VIDEO_SERIES(".,video/series", ObjectType.VIDEO),
    VIDEO_FOLDERS(".,video/folders", ObjectType.VIDEO),
    VIDEO_RATING(".,video/rating", ObjectType.VIDEO),

    PLAYLISTS(".,playlists", ObjectType.PLAYLIST),

    // Favorite containers.
    ALL_FAVORITES("AllFavorites", ObjectType.ITEM, true),
    MUSIC_FAVORITES("MusicFavorites", ObjectType.AUDIO, true),
    VIDEO_FAVORITES("VideoFavorites", ObjectType.VIDEO, true),
    PHOTO_FAVORITES("PhotoFavorites", ObjectType.IMAGE, true),
    ;

    private ObjectType mType = ObjectType.UNKNOWN;
    private boolean mIsFavorite = false;

    private final String mValue;

    WellKnownBookmark(String value, ObjectType type) {
      mValue = value;
      mType = type;
    }

    WellKnownBookmark(String value, ObjectType type, boolean isFavoriteContainer) {
      mValue = value;
      mType = type;
      mIsFavorite = true;
    }

    @Override
    public String toString() {
      return mValue;
    }

    @Override
    public boolean matches(String str) {
      return mValue.equals(str);
    }

    @Override
    public boolean matches(Bookmark bookmark) {
      return bookmark != null ? matches(bookmark.toString()) : false;
    }

    /**
     * Matching is exact and case sensitive. Null or unknown input returns null, which toBookmark
     * relies on to fall back to a wrapper.
     */
    public static WellKnownBookmark fromString(String wellKnownBookmark) {
      for (WellKnownBookmark bookmark : WellKnownBookmark.values()) {
        if (bookmark.matches(wellKnownBookmark))
          return bookmark;
      }
      return null;
    }

    public boolean isFavorite() {
      return mIsFavorite;
    }
  }

  /**
   * Represents a bookmark for a remote object.
   * Bookmarks are case sensitive!
   */
  public static interface Bookmark extends Matcher2 {
    public abstract String toString();
    public abstract boolean matches(Bookmark bookmark);
  }

  public static enum ObjectType implements Matcher2 {
    AUDIO("Audio"),
    DIRECTORY("Directory", true),
    IMAGE("Image"),
    ITEM("Item"),
    PLAYLIST("PlaylistDirectory", true),
    RENDERER("Renderer", true),
    SERVER("Server", true),
    UNKNOWN("Unknown"),
    VIDEO("Video"),
    WEBDAV_SHARE("WebDAVShare"),
    ALL("All"),
    ;

    private final String mValue;
    private final boolean mIsContainer;

    ObjectType(String value) {
      mValue = value;
      mIsContainer = false;
    }

    ObjectType(String value, boolean isContainer) {
      mValue = value;
      mIsContainer = isContainer;
    }

    @Override
    public String toString() {
      return mValue;
    }

    @Override
    public boolean matches(String str) {
      // A null string never matches, so fromString(null) returns null.
      if (str == null)
        return false;
      else
        return mValue.matches(str);
    }

    public boolean isContainer() {
      return mIsContainer;
    }

    /**
     * Constants are tried in declaration order, and the first regex match wins. For example, ".*"
     * returns AUDIO. Returns null when nothing matches.
     */
    public static ObjectType fromString(String objectType) {
      for (ObjectType type : ObjectType.values()) {
        if (type.matches(objectType))
          return type;
      }
      return null;
    }
  }

  public static enum UpnpClass implements Matcher2 {
    ITEM("object.item", ObjectType.ITEM),
    AUDIO_ITEM("object.item.audioItem", ObjectType.AUDIO),
    AUDIO("object.item.audioItem.musicTrack", ObjectType.AUDIO),
    VIDEO_ITEM("object.item.videoItem", ObjectType.VIDEO),
    VIDEO("object.item.videoItem.movie", ObjectType.VIDEO),
    VIDEO_BROADCAST("object.item.videoItem.videoBroadcast", ObjectType.VIDEO),
    IMAGE_ITEM("object.item.imageItem", ObjectType.IMAGE),
    IMAGE("object.item.imageItem.photo", ObjectType.IMAGE),
    CONTAINER("object.container", ObjectType.DIRECTORY),
    FOLDER("object.container.storageFolder", ObjectType.DIRECTORY),
    PLAYLIST("object.container.playlistContainer", ObjectType.PLAYLIST),
    ALBUM("object.container.album", ObjectType.DIRECTORY),
    MUSIC_ALBUM("object.container.album.musicAlbum", ObjectType.DIRECTORY),
    VIDEO_ALBUM("object.container.album.videoAlbum", ObjectType.DIRECTORY),
    PHOTO_ALBUM("object.container.album.photoAlbum", ObjectType.DIRECTORY),
    PHOTO_DATETAKEN("object.container.album.photoAlbum.dateTaken", ObjectType.DIRECTORY),
    GENRE("object.container.genre", ObjectType.DIRECTORY),
    MUSIC_GENRE("object.container.genre.musicGenre", ObjectType.DIRECTORY),
    MOVIE_GENRE("object.container.genre.movieGenre", ObjectType.DIRECTORY),
    MUSIC_ARTIST("object.container.person.musicArtist", ObjectType.DIRECTORY),
    MOVIE_ACTOR("object.container.person.movieActor", ObjectType.DIRECTORY),
    ;

    private final String mValue;
    private final ObjectType mType;

    private UpnpClass(String value, ObjectType type) {
      mValue = value;
      mType = type;
    }

    @Override
    public String toString() {
      return mValue;
    }

    @Override
    public boolean matches(String str) {
      return mValue.equals(str);
    }

    public boolean isContainer() {
      // Container status comes from the mapped ObjectType. For example, PLAYLIST maps to
      // ObjectType.PLAYLIST, whose flag is true.
      return mType != null ? mType.isContainer() : false;
    }

    public ObjectType getObjectType() {
      return mType;
    }

    /** Broadcast classes (object.item.audioItem.audioBroadcast, videoItem.videoBroadcast) are live. */
    public boolean isLive() {
      return mValue.endsWith("Broadcast");
    }

    /**
     * An exact match returns at once. Otherwise the longest constant that the input starts with is
     * chosen. For example, "object.item.audioItem.musicTrack.custom" starts with ITEM (11 chars),
     * AUDIO_ITEM (21) and AUDIO (32), so AUDIO is returned.
     */
    public static UpnpClass fromString(String upnpClass) {
      if (upnpClass != null && upnpClass.length() > 0) {
        // Falls back to the longest class name the string starts with
        UpnpClass best = null;
        for (UpnpClass iter : UpnpClass.values()) {
          if (iter.matches(upnpClass))
            return iter;
          else if (upnpClass.startsWith(iter.toString())) {
            if (best == null || best.toString().length() < iter.toString().length())
              best = iter;
          }
        }
        if (best != null)
          return best;
      }
      // Null, empty, or unmatched input always ends here with IllegalArgumentException.
      throw new IllegalArgumentException(upnpClass + " could not be converted to a UpnpClass enum.");
    }
  }

  /**
   * Declaration order does not follow the numeric codes, so map codes through getValue, not
   * ordinal. Codes from 400 upward mirror HTTP statuses and UPnP action error codes, while the
   * small numbers are local to the SDK.
   */
  public enum Error {
    ACCESS_DENIED(801),
    ACTION_FAILED_RESPONSE(501),
    BAD_METADATA_RESPONSE(712),
    BAD_RESPONSE(7),
    BUFFER_TOO_SMALL(10),
    DEVICE_GONE(3),
    DEVICE_NOT_ACTIVATED(4),
    DUPLICATE(12),
    FAILED(14),
    HTTP_OK(200),
    ILLEGAL_MIME_TYPE(714),
    INTERNAL_ERROR(500),
    INVALID_ARGS_RESPONSE(402),
    INVALID_CURRENT_TAG_VALUE_RESPONSE(702),
    INVALID_INDEX(1),
    INVALID_NEW_TAG_VALUE_RESPONSE(703),
    INVALID_PARAM(2),
    INVALID_UPNP_DEVICE(5),
    NO_ERROR(0),
    NO_RESPONSE(6),
    NOT_FOUND(9),
    NOT_IMPLEMENTED(13),
    OUT_OF_MEMORY(8),
    PARAMETER_MISMATCH_RESPONSE(706),
    POWER_DOWN(11),
    PRECONDITION_FAILED(412),
    READ_ONLY_TAG_RESPONSE(705),
    REQUIRED_TAG_RESPONSE(704),
    RESTRICTED_OBJECT_RESPONSE(711),
    RESTRICTED_PARENT_RESPONSE(713),
    SEEK_MODE_NOT_SUPPORTED(710),
    TRANSITION_NOT_AVAILABLE(701),
    USER_ABORTED(20),
    ;

    private final int mValue;
    private String mMessage;

    private Error(int value) {
      mValue = value;
    }

    public int getValue() {
      return mValue;
    }

    @Override
    public String toString() {
      // mMessage is not assigned anywhere in this class, so toString returns the code as text, for
      // example "801" for ACCESS_DENIED.
      return mMessage != null ? mMessage : Integer.toString(mValue);
    }
  }

  public static enum QueueType {
    UNKNOWN(0, "Unknown", ObjectType.UNKNOWN),
    MUSIC(1, "Audio", ObjectType.AUDIO),
    VIDEOS(2, "Video", ObjectType.VIDEO),
    PHOTOS(3, "Image", ObjectType.IMAGE),
    ;

    private int mIntValue;
    private String mStringValue;
    private ObjectType mObjectType;

    QueueType(int intValue, String stringValue, ObjectType objectType) {
      mIntValue = intValue;
      mStringValue = stringValue;
      mObjectType = objectType;
    }

    public String toString() {
      return mStringValue;
    }

    /**
     * ObjectType constants are compared by identity. Only UNKNOWN, AUDIO, VIDEO and IMAGE map to a
     * queue type. Any other type, or null, throws IllegalArgumentException.
     */
    public static QueueType fromObjectType(ObjectType objectType) {
      for (QueueType type : QueueType.values()) {
        if (type.mObjectType == objectType)
          return type;
      }
      throw new IllegalArgumentException("ObjectType " + objectType + " could not be converted to a QueueType.");
    }
  }

  public static enum ImageType implements Matcher2 {
    TYPE_JPG("jpg"),
    TYPE_PNG("png"),
    ;

    private final String mValue;

    private ImageType(String value) {
      mValue = value;
    }

    @Override
    public String toString() {
      return mValue;
    }

    public boolean matches(String str) {
      return mValue.equals(str);
    }

    public boolean matchesExactly(String str) {
      return mValue.equals(str);
    }

    /**
     * Matching is exact and case sensitive, so "jpg" works but "JPG", ".jpg" or null throw
     * IllegalArgumentException.
     */
    public static ImageType fromString(String iconExtension) {
      for (ImageType type : ImageType.values()) {
        if (type.matchesExactly(iconExtension))
          return type;
      }
      throw new IllegalArgumentException(iconExtension + " could not be converted to an ImageType enum.");
    }
  }


  /**
   * Every entry except the last ends in a comma. Concatenating toString of all values in
   * declaration order therefore gives a comma-separated list without a trailing comma, as long as
   * the comma-less entry stays last.
   */
  public static enum SupportedAudioVideoProtocols {
    AUDIO_L16("http-get:*:audio/L16:*,"),
    AUDIO_MP3("http-get:*:audio/mp3:*,"),
    AUDIO_MP4("http-get:*:audio/mp4:*,"),
    AUDIO_MPEG("http-get:*:audio/mpeg:*,"),
    AUDIO_X_AIFF("http-get:*:audio/x-aiff:*,"),
    AUDIO_X_FLAC("http-get:*:audio/x-flac:*,"),
    AUDIO_X_MPEGURL("http-get:*:audio/x-mpegurl:*,"),
    AUDIO_X_MS_WMA("http-get:*:audio/x-ms-wma:*,"),
    AUDIO_X_QUICKTIME("http-get:*:audio/x-quicktime:*,"),
    AUDIO_X_WAV("http-get:*:audio/x-wav:*,"),
    AUDIO_WAV("http-get:*:audio/wav:*,"),
    APPLICATION_X_OGG("http-get:*:applications/x-ogg:*,"),
    APPLICATION_OGG("http-get:*:application/ogg:*,"),

    VIDEO_AVI("http-get:*:video/avi:*,"),
    VIDEO_DVD("http-get:*:video/dvd:*,"),
    VIDEO_MPEG("http-get:*:video/mpeg:*,"),
    VIDEO_MPEG2("http-get:*:video/mpeg2:*,"),
    VIDEO_MPEG4("http-get:*:video/mpeg4:*,"),
    VIDEO_MP4("http-get:*:video/mp4:*,"),
    VIDEO_3GPP("http-get:*:video/3gpp:*,"),
    VIDEO_X_MS_ASF("http-get:*:video/x-ms-asf:*,"),
    VIDEO_X_MSVIDEO("http-get:*:video/x-msvideo:*,"),
    VIDEO_X_MS_WMV("http-get:*:video/x-ms-wmv:*,"),
    VIDEO_X_MS_WVX("http-get:*:video/x-ms-wvx:*,"),
    VIDEO_X_MOTION_JPEG("http-get:*:video/x-motion-jpeg:*,"),
    VIDEO_DLNA_MPEG_TTS("http-get:*:video/vnd.dlna.mpeg-tts:*,"),
    VIDEO_QUICKTIME("http-get:*:video/quicktime:*,"),
    VIDEO_DTCP("http-get:*:application/x-dtcp1"),
    ;

    private final String mValue;

    SupportedAudioVideoProtocols(String value) {
      mValue = value;
    }

    @Override
    public String toString() {
      return mValue;
    }
  }

  /**
   * As with the audio/video list, only the last entry omits the trailing comma, so it must stay
   * last when joining in order.
   */
  public static enum SupportedImageProtocols {
    IMAGE_BMP("http-get:*:image/bmp:*,"),
    IMAGE_PNG("http-get:*:image/png:*,"),
    IMAGE_JPEG("http-get:*:image/jpeg:*,"),
    IMAGE_GIF("http-get:*:image/gif:*"),
    ;

    private final String mValue;

    SupportedImageProtocols(String value) {
      mValue = value;
    }

    @Override
    public String toString() {
      return mValue;
    }
  }

  /**
   * Metadata fields used for devices. This is a public, non-copied array, so changes made by any
   * caller are seen by every caller.
   */
  public static final Metadata[] deviceProperties = {
      Metadata.OBJECTTYPE,
      Metadata.HASHCODE,
      Metadata.OBJECTCLASS,
      Metadata.DEVICENAME,
      Metadata.BOOKMARK,
      Metadata.ICON,
      Metadata.MANUFACTURER,
      Metadata.MODELNAME,
      Metadata.MODELNUMBER,
      Metadata.MODELDESCRIPTION,
      Metadata.ISLOCAL,
      Metadata.ISPROXYSERVER,
      Metadata.ISREMOTEDEVICE,
      Metadata.TWONKY_SUPPORTED_MEDIA,
      Metadata.EXTRA_INFO,
      Metadata.UPLOAD_CAPABILITIES,
  };

  /**
   * Metadata fields used for remote objects. It is shared in the same way as deviceProperties.
   */
  public static final Metadata[] objectProperties = {
      Metadata.OBJECTID, Metadata.OBJECTTYPE, Metadata.HASHCODE, Metadata.OBJECTCLASS, Metadata.TITLE, Metadata.BOOKMARK, Metadata.ICON,
      Metadata.ISDIRECTORY, Metadata.ARTIST, Metadata.RESOURCE_DURATION, Metadata.RESOURCE_SIZE, Metadata.DATE, Metadata.ALBUM,
      Metadata.EXTRA_INFO, Metadata.PARENTDEVICE,
  };
}
