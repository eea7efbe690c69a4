/*
 * A mutable record of the local server's sharing settings for one access point. The BSSID is fixed
 * at construction and identifies the record, while the SSID, share name, three media type switches
 * and the trusted flag all have setters. The constructor takes every value at once, so a fresh
 * record starts fully defined.
 */
package com.pv.twonkyserver;

/**
 * Media sharing settings of the local server for one access point: the access point (BSSID and
 * SSID), the name the server shares under, the shared media types and whether the access point is
 * trusted (its settings are remembered).
 */
public class TmsSettings
  {
    /**
     * This field is final and has no setter, so a record never moves to another access point. Only
     * the SSID and the share options can change.
     */
    private final String bssid;
    private String ssid;
    private String shareName;
    private boolean shareMusic;
    private boolean shareVideos;
    private boolean sharePhotos;
    private boolean trusted;

    /**
     * The argument order is BSSID, SSID, share name, then music, videos, photos and trusted.
     * Adjacent booleans are easy to swap, so callers must keep this order.
     */
    public TmsSettings (String bssid, String ssid, String shareName, boolean shareMusic,
                        boolean shareVideos, boolean sharePhotos, boolean trusted)
      {
        this.bssid = bssid;
        this.ssid = ssid;
        this.shareName = shareName;
        this.shareMusic = shareMusic;
        this.shareVideos = shareVideos;
        this.sharePhotos = sharePhotos;
        this.trusted = trusted;
      }

    public String getBssid ()           { return bssid; }
    public String getSsid ()            { return ssid; }
    public String getShareName ()       { return shareName; }
    public boolean isShareMusic ()      { return shareMusic; }
    public boolean isShareVideos ()     { return shareVideos; }
    public boolean isSharePhotos ()     { return sharePhotos; }
    public boolean isTrusted ()         { return trusted; }

    public void setSsid (String ssid)               { this.ssid = ssid; }
    public void setShareName (String shareName)     { this.shareName = shareName; }
    public void setShareMusic (boolean shareMusic)  { this.shareMusic = shareMusic; }
    public void setShareVideos (boolean shareVideos) { this.shareVideos = shareVideos; }
    public void setSharePhotos (boolean sharePhotos) { this.sharePhotos = sharePhotos; }
    /**
     * The trusted flag is stored as given, and this class attaches no behavior to it.
     */
    public void setTrusted (boolean trusted)        { this.trusted = trusted; }
  }
