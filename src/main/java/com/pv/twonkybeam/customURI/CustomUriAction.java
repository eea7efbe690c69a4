package com.pv.twonkybeam.customURI;

import android.content.Intent;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkysdk.Enums;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomUriAction {

    // List of URLs for in-app playback
    public List<String> contentUris;
    // Start time for seek
    public long seekPos;
    // Is the action from a custom URI?
    public Boolean customUri;
    // Type of custom URI action (beam, local preview etc)
    public CustomUriType type;
    // Status of the action
    public CustomUriStatus status;
    // Content Title
    public String title;
    // Server UDN
    public String udn;
    // Server objectID
    public String objectId;
    // Server bookmark URI
    public String bookmark;
    // Parent Container Title
    public String parentTitle;
    // Parent Container Bookmark
    public String parentBookmark;
    // Intent associated with the pending custom URI action
    public Intent pendingIntent;
    // Index to play from
    public int contentIndex;
    // Beam info of the content
    public BeamInfo beamInfo;
    // Callback URL
    public String callbackUrl;
    // Callback app name
    public String callbackAppName;
    // Is content password protected
    public boolean isProtected;
    //Number of retries for the playback
    public int retryCount;
    //Is the player seekable
    public boolean isSeekable;
    //Media metadata
    public JSONObject metadata;
    //UPnP object class
    public Enums.UpnpClass objectClass;

    public enum CustomUriStatus {
        READY, PENDING, ERROR, INITIALIZED
    }

    public enum CustomUriType {
        PLAY_NOW, BEAM, PREVIEW, BOOKMARK, MY_MEDIA, CONFIG, DOWNLOAD, MY_DOWNLOADS, HOME, 
        LOCAL_MEDIA_WIZARD, SERVER_MEDIA_WIZARD, DOWNLOADS_WIZARD, WEB, PLAYER, NONE
    }

    /**
     * The defaults mark an action that has not been filled in yet: type NONE, status INITIALIZED,
     * no URIs and no chosen index.
     */
    public CustomUriAction() {
        // Starts as an empty list rather than null, so callers can add URIs straight away.
        this.contentUris = new ArrayList<String>();
        this.seekPos = 0;
        // The field is a boxed Boolean, so it can still be set to null later; toString then prints
        // "null".
        this.customUri = false;
        this.type = CustomUriType.NONE;
        this.status = CustomUriStatus.INITIALIZED;
        this.title = null;
        this.udn = null;
        this.objectId = null;
        this.bookmark = null;
        this.parentTitle = null;
        this.parentBookmark = null;
        this.pendingIntent = null;
        // -1 means no index has been chosen; valid positions in contentUris start at 0.
        this.contentIndex = -1;
        this.beamInfo = null;
        this.callbackUrl = null;
        this.callbackAppName = null;
        this.isProtected = false;
        this.retryCount = 0;
        this.isSeekable = false;
        this.metadata = null;
        this.objectClass = Enums.UpnpClass.ITEM;
    }

     @Override
     public String toString() {
         // Writes one field per line, separated by CRLF; retryCount, isSeekable and metadata are
         // not written.
         StringBuilder sb = new StringBuilder();
         sb.append("contentUri: ").append("\r\n");
         // The fields are public and can be reassigned to null, so null and empty both print
         // "<empty>".
         if(contentUris == null || contentUris.size() == 0) {
             sb.append("<empty>").append("\r\n");
         } else {
             for(String contentUri : contentUris) {
                 sb.append(contentUri).append("\r\n");
             }
         }
         sb.append("seekPos: ").append(seekPos).append("\r\n");
         sb.append("customUri: ").append(customUri).append("\r\n");
         sb.append("type: ").append(type == null ? "<empty>" : type.name()).append("\r\n");
         sb.append("status: ").append(status == null ? "<empty>" : status.name())
                                         .append("\r\n");
         // Unset string fields print as "null", since StringBuilder appends a null String that
         // way.
         sb.append("title: ").append(title).append("\r\n");
         sb.append("udn: ").append(udn).append("\r\n");
         sb.append("objectId: ").append(objectId).append("\r\n");
         sb.append("bookmark: ").append(bookmark).append("\r\n");
         sb.append("parenttitle: ").append(parentTitle).append("\r\n");
         sb.append("parentbookmark: ").append(parentBookmark).append("\r\n");
         // The intent is written in its "intent:" URI form, so its extras are shown as well.
         sb.append("pendingIntent: ").append((pendingIntent == null) ? "<empty>" : pendingIntent.toUri(Intent.URI_INTENT_SCHEME)).append("\r\n");
         sb.append("contentIndex: ").append(contentIndex).append("\r\n");
         sb.append("beamInfo: ").append((beamInfo == null) ? "<empty>" : beamInfo.toString()).append("\r\n");
         sb.append("callbackURL: ").append(callbackUrl).append("\r\n");
         sb.append("callbackAppName: ").append(callbackAppName).append("\r\n");
         sb.append("isProtected:").append(isProtected).append("\r\n");
         sb.append("objectClass:").append(objectClass).append("\r\n");
         return sb.toString();
     }
}
