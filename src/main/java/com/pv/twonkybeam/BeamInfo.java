/*
 * Carries one media item to beam, as a Parcelable: where to play it from, such as url, resource
 * URI and seek position, descriptive fields, a JSON metadata object that may hold the DIDL-Lite
 * XML, and flags such as playNow and downloadItem. Both constructors start from the same defaults:
 * empty strings, zeros, an empty JSON object and an empty protocol list, class ITEM and random
 * access on. writeToParcel and the Parcel constructor must list the fields in exactly the same
 * order and types. userData is not parcelled and is null after unparcelling.
 */
package com.pv.twonkybeam;

import android.os.Parcel;
import android.os.Parcelable;

import com.pv.twonkysdk.Enums;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BeamInfo implements Parcelable {
    private String url;
    private String resourceUri;
    private long seekPos;
    private String title;
    private String mime;
    private JSONObject metadata;
    private String id;
    private boolean autoPlay;
    private String parentId;
    private boolean playNow;
    private long duration;
    private String albumArtUri;
    private boolean isProtected;
    private String bookmark;
    private long fileSize;
    private String album;
    private String artist;
    private String genre;
    private String initiatorUrl;
    private boolean downloadItem;
    private String description;
    private Enums.UpnpClass objectClass;
    private boolean randomAccess;
    /**
     * Live list returned by getProtocolInfo and appended to by addProtocolInfo; duplicates are
     * kept.
     */
    private ArrayList<String> protocolInfo;
    private String thumbnailUrl;

    // Not written to the parcel
    private Object userData;

    public BeamInfo() {
        this.artist = "";
        this.album = "";
        this.autoPlay = false;
        this.bookmark = "";
        this.description = "";
        this.fileSize = 0;
        this.genre = "";
        this.duration = 0;
        this.parentId = "";
        this.id = "";
        this.downloadItem = false;
        this.isProtected = false;
        this.metadata = new JSONObject();
        this.mime = "";
        this.objectClass = Enums.UpnpClass.ITEM;
        this.playNow = false;
        this.protocolInfo = new ArrayList<String>();
        // Random access starts on; only setRandomAccess(false) or a parcel byte other than 1 turns
        // it off.
        this.randomAccess = true;
        this.resourceUri = "";
        this.seekPos = 0;
        this.albumArtUri = "";
        this.userData = null;
        this.title = "";
        this.url = "";
        this.initiatorUrl = "";
        this.thumbnailUrl = "";
    }

    /**
     * Defaults come first because readStringList fills the existing protocolInfo list, which must
     * already exist, and because userData has no entry in the parcel.
     */
    private BeamInfo(Parcel in) {
        this.artist = "";
        this.album = "";
        this.autoPlay = false;
        this.bookmark = "";
        this.description = "";
        this.fileSize = 0;
        this.genre = "";
        this.duration = 0;
        this.parentId = "";
        this.id = "";
        this.downloadItem = false;
        this.isProtected = false;
        this.metadata = new JSONObject();
        this.mime = "";
        this.objectClass = Enums.UpnpClass.ITEM;
        this.playNow = false;
        this.protocolInfo = new ArrayList<String>();
        this.randomAccess = true;
        this.resourceUri = "";
        this.seekPos = 0;
        this.albumArtUri = "";
        this.userData = null;
        this.title = "";
        this.url = "";
        this.initiatorUrl = "";
        this.thumbnailUrl = "";

        // Each read mirrors writeToParcel one for one; adding or reordering a field on only one
        // side shifts every later read.
        this.url = in.readString();
        this.resourceUri = in.readString();
        this.seekPos = in.readLong();
        this.title = in.readString();
        this.mime = in.readString();

        try {
            // Metadata travels as its JSON text. Text that fails to parse yields an empty object
            // instead of an exception.
            this.metadata = new JSONObject(in.readString());
        }
        catch (JSONException e) {
            this.metadata = new JSONObject();
        }
        this.id = in.readString();
        // Each flag travels as one byte, and only the value 1 reads back as true.
        this.autoPlay = (in.readByte() == 1) ? true : false;
        this.parentId = in.readString();
        this.playNow = (in.readByte() == 1) ? true : false;
        this.duration = in.readLong();
        this.albumArtUri = in.readString();
        this.isProtected = (in.readByte() == 1) ? true : false;
        this.bookmark = in.readString();

        this.thumbnailUrl = in.readString();
        this.fileSize = in.readLong();
        this.album = in.readString();
        this.artist = in.readString();
        this.genre = in.readString();
        this.initiatorUrl = in.readString();
        this.downloadItem = (in.readByte() == 1) ? true : false;
        this.description = in.readString();
        // The class is restored from its toString form, so fromString must accept whatever
        // toString produced.
        this.objectClass = Enums.UpnpClass.fromString(in.readString());
        this.randomAccess = (in.readByte() == 1) ? true : false;
        // Fills the list created above, which is still empty at this point.
        in.readStringList(this.protocolInfo);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel;
     * createFromParcel and newArray just delegate to the two helper methods.
     */
    public static final Parcelable.Creator<BeamInfo> CREATOR = new Parcelable.Creator<BeamInfo>() {
        public BeamInfo fromParcel(Parcel in) {
            return new BeamInfo(in);
        }

        public BeamInfo[] newBeamInfoArray(int size) {
            return new BeamInfo[size];
        }

        @Override
        public BeamInfo createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public BeamInfo[] newArray(int size) {
            return newBeamInfoArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getBookmark() {
        return bookmark;
    }

    public String getDescription() {
        return description;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getGenre() {
        return genre;
    }

    public long getDuration() {
        return duration;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored object itself, so changes made through it change this item and whatever
     * is parcelled afterwards.
     */
    public JSONObject getMetadata() {
        return metadata;
    }

    /**
     * The item's DIDL-Lite document, kept in the metadata under the XML key; null when there is none.
     */
    public String getDidl() {
        return metadata != null ? metadata.optString(Enums.Metadata.XML.getTwonkyValue(), null) : null;
    }

    public String getMime() {
        return mime;
    }

    public Enums.UpnpClass getObjectClass() {
        return objectClass;
    }

    public ArrayList<String> getProtocolInfo() {
        return protocolInfo;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public long getSeekPos() {
        return seekPos;
    }

    public String getAlbumArtUri() {
        return albumArtUri;
    }

    /**
     * Builds one toString entry as name=value followed by a comma and a space, e.g. ("seekPos",
     * 1500L) gives "seekPos=1500, ". A null value prints NULL, and a null name returns null.
     */
    private final String appendField(String fieldName, Object fieldValue) {
        if (fieldName == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(fieldName + "=");
        sb.append(fieldValue == null ? "NULL" : fieldValue.toString()).append(", ");
        return sb.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getInitiatorUrl() {
        return initiatorUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isDownloadItem() {
        return downloadItem;
    }

    public boolean isPlayNow() {
        return playNow;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public boolean isRandomAccess() {
        return randomAccess;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDownloadItem(boolean downloadItem) {
        this.downloadItem = downloadItem;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    /**
     * Null is ignored, so objectClass stays non-null; toString and writeToParcel rely on that when
     * they call its toString.
     */
    public void setObjectClass(Enums.UpnpClass objectClass) {
        if (objectClass != null) {
            this.objectClass = objectClass;
        }
    }

    public void setPlayNow(boolean playNow) {
        this.playNow = playNow;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public void setRandomAccess(boolean randomAccess) {
        this.randomAccess = randomAccess;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public void setSeekPos(long seekPos) {
        this.seekPos = seekPos;
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setInitiatorUrl(String url) {
        this.initiatorUrl = url;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Appends in place, so any parcel written afterwards carries the new entry.
     */
    public void addProtocolInfo(String protocolInfo) {
        this.protocolInfo.add(protocolInfo);
    }

    @Override
    public String toString() {
        // Lists only some of the fields: parentId, album, artist, genre, fileSize, description,
        // albumArtUri, thumbnailUrl and userData are left out, and the result ends with a trailing
        // comma and space.
        StringBuilder s = new StringBuilder();

        s.append(appendField("url", this.url));
        s.append(appendField("resourceUri", this.resourceUri));
        s.append(appendField("seekPos", this.seekPos));
        s.append(appendField("title", this.title));
        s.append(appendField("mime", this.mime));
        s.append(appendField("metadata", this.metadata));
        s.append(appendField("id", this.id));
        s.append(appendField("autoPlay", this.autoPlay));
        s.append(appendField("playNow", this.playNow));
        s.append(appendField("duration", this.duration));
        s.append(appendField("isProtected", this.isProtected));
        s.append(appendField("bookmark", this.bookmark));
        s.append(appendField("initiatorUrl", this.initiatorUrl));
        s.append(appendField("isDownloadItem", this.downloadItem));
        s.append(appendField("objectClass", this.objectClass.toString()));
        s.append(appendField("randomAccess", this.randomAccess));
        s.append(appendField("protocolInfo", this.protocolInfo));

        return s.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the format that the private Parcel constructor reads back; keep the
        // two in step when adding a field.
        out.writeString(this.url);
        out.writeString(this.resourceUri);
        out.writeLong(this.seekPos);
        out.writeString(this.title);
        out.writeString(this.mime);
        // Metadata is flattened to JSON text here, so it must be non-null when the item is
        // parcelled.
        out.writeString(this.metadata.toString());
        out.writeString(this.id);
        // Booleans are written as 1 or 0 to match the reader's test for 1.
        out.writeByte((byte) (this.autoPlay ? 1 : 0));
        out.writeString(this.parentId);
        out.writeByte((byte) (this.playNow ? 1 : 0));
        out.writeLong(this.duration);
        out.writeString(this.albumArtUri);
        out.writeByte((byte) (this.isProtected ? 1 : 0));
        out.writeString(this.bookmark);

        out.writeString(this.thumbnailUrl);
        out.writeLong(this.fileSize);
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.genre);
        out.writeString(this.initiatorUrl);
        out.writeByte((byte) (this.downloadItem ? 1 : 0));
        out.writeString(this.description);
        out.writeString(this.objectClass.toString());
        out.writeByte((byte) (this.randomAccess ? 1 : 0));
        // The list goes last; the reader fills its own fresh list from it.
        out.writeStringList(this.protocolInfo);
    }
}
