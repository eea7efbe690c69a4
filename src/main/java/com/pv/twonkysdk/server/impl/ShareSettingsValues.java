/*
 * Holds four flags built from a share-settings string parsed by ShareSettingsHelper: the helper's
 * music, video and photo answers fill sharingEnabled, autoShare and promptUser, and remember is
 * stored as given.
 */
package com.pv.twonkysdk.server.impl;

import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.twonkysdk.server.LocalServer;

public class ShareSettingsValues implements LocalServer.ShareSettings
{
    private boolean sharingEnabled;
    private boolean autoShare;
    private boolean promptUser;
    private boolean remember;

    ShareSettingsValues(String values, boolean remember)
    {
        ShareSettingsHelper.ShareSettings settings = new ShareSettingsHelper.ShareSettings(values);
        sharingEnabled  = settings.allowsMusic();
        autoShare       = settings.allowsVideo();
        promptUser      = settings.allowsPhotos();
        this.remember   = remember;
    }
}
