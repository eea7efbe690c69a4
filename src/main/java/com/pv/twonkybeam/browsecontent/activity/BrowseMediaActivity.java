package com.pv.twonkybeam.browsecontent.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pv.download.DownloadItem;
import com.pv.download.popup.DownloadPopupFragment;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.analytics.AnalyticsReporter;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.browsecontent.LocalServers;
import com.pv.twonkybeam.browsecontent.label.LabelSource;
import com.pv.twonkybeam.download.DownloadItemViewUpdater;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base class for all activities that can handle a content item (e.g. starting to play it).
 */
public abstract class BrowseMediaActivity extends TwonkyBeamBaseActivity implements BrowseItemActionListener {
	private static final String TAG = BrowseMediaActivity.class.getSimpleName();

	/**
	 * Extra keys carry this class's simple name as prefix, e.g. "BrowseMediaActivity.ServerTitle";
	 * senders must use these constants so the keys match.
	 */
	public static final String SERVER_TITLE =  BrowseMediaActivity.class.getSimpleName() + ".ServerTitle";
	public static final String SERVER_BOOKMARK =  BrowseMediaActivity.class.getSimpleName() + ".ServerBookmark";
	public static final String RENDERER_TITLE =  BrowseMediaActivity.class.getSimpleName() + ".RendererTitle";
	public static final String SERVER_ICON =  BrowseMediaActivity.class.getSimpleName() + ".ServerIcon";
	public static final String IS_SERVER_DTCP_SUPPORT =  BrowseMediaActivity.class.getSimpleName() + ".IsServerDtcpSupport";

	protected Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// common processing of extras, allow derived classes to decide how to use them
		Intent intent = getIntent();
		Logger.debug(TAG, "onCreate, intent:" + intent.toString() + "extras:" + intent.getExtras());

		// Use pre-defined keys to get and store the intent's extra data.
		String serverTitle = intent.getStringExtra(SERVER_TITLE);
		String bookmark = intent.getStringExtra(SERVER_BOOKMARK);

		// Check whether the intent needs further processing
		if (handlePrivateIntent(intent)) {
			// pass this information to the child class
			extras = new Bundle();
			extras.putString(SERVER_TITLE, serverTitle);
			extras.putString(SERVER_BOOKMARK, bookmark);

		}
	}

	@Override
	protected void onDerivedIntent(Intent intent) {}

	/**
	 * Get access to the fragment that shows local content, if there is one.
	 */
	public LocalContentFragment onWelcomeDismissed() {
		// Yields null when nothing is registered under this tag or it is not a
		// LocalContentFragment, so callers must check for null.
		Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_LOCAL_CONTENT");
		return (f instanceof LocalContentFragment) ? (LocalContentFragment) f : null;
	}

	/**
	 * Accepts a ListItem, a JSONObject or a LabelSource; for any other type the list stays null
	 * and is passed on as is.
	 */
	public void playMediaItem(Object mediaItem) {
		Logger.verbose(TAG, "playMediaItem, item:" + mediaItem);

		ArrayList beamInfolist = null;
		if (mediaItem instanceof ListItem) {
			beamInfolist = BeamInfoFactory.beamInfoListFromListItem((ListItem) mediaItem);
		} else if (mediaItem instanceof JSONObject) {
			beamInfolist = BeamInfoFactory.beamInfoListFromJson((JSONObject) mediaItem);
		} else if (mediaItem instanceof LabelSource) {
			beamInfolist = BeamInfoFactory.beamInfoListFromContent((LabelSource) mediaItem);
		}

		getPlayer().launchPlayerWithBeamInfo(this, beamInfolist, 0, null, false);
	}

	@Override
	public void onContinue(Integer resumePosition) {
	}

	/**
	 * Tries every item even after one fails. Returns true if at least one download was started; a
	 * null or empty list returns false.
	 */
	public boolean downloadMediaItems(ArrayList<ListItem> list, final String target) {
		boolean ret = false;
		
		if (list != null) {
			Logger.verbose(TAG, "downloadMediaItems, list=" + list.toString());
			for (ListItem i : list) {
				boolean dl = downloadOneMediaItem(i, target);
				// The call runs before the OR, so an earlier true result never skips later items.
				ret = (ret || dl);
			}
		}

		return ret;
	}
	
	/**
	 * Returns true once the download task is queued, not when it finishes. Returns false when
	 * there is no resource URI or a DTCP item is refused on an older platform. The analytics event
	 * is sent before these checks, so it is also sent for items that are not downloaded.
	 */
	public boolean downloadOneMediaItem(final ListItem mediaItem, final String target) {
		Logger.debug(TAG, "downloadOneMediaItem, item: " + mediaItem);


		// Tracks media downloads
		AnalyticsReporter.getInstance().reportDownloadEvent(mediaItem);

		// the resource URI may be null. In this case, don't try to initiate a download
		final String resourceUri = mediaItem.getProperty(Enums.Metadata.RESOURCE_URI);
		if (resourceUri == null) {
			return false;
		}
		final String mimeType = mediaItem.getProperty(Enums.Metadata.RESOURCE_MIMETYPE);
		
		// We will need the following fields later in the methods
		final String title = mediaItem.getProperty(Enums.Metadata.TITLE);
		final Enums.Bookmark bookmark = mediaItem.getBookmark();

		// File extension, appended to the title of the download item
		final String fileExt = resourceUri.substring(resourceUri.lastIndexOf("."));
		Logger.debug(TAG, "Item to dl: " + title + fileExt);

		boolean isDtcp = false;
		// The match ignores case, so "APPLICATION/X-DTCP1" also counts as DTCP.
		if ((mimeType != null) && mimeType.toLowerCase().contains("application/x-dtcp1")) {
			isDtcp = true;
		}
		
		// No DTCP downloading on below 4.0 android devices
		if (isDtcp && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			// Modal dialog for notifying user
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.downloding_not_allowed_usupported_version);
			builder.setTitle(R.string.dtcp_activation_failed);
	    	builder.setNeutralButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//Close Dialog
					dialog.dismiss();
				}
	    	});
	    	Dialog dialog = builder.create();
	    	// The dialog stays until OK is pressed; a touch outside does not close it.
	    	dialog.setCanceledOnTouchOutside(false);
	    	dialog.show();
			return false;
		}
		
		// Copied into a final local so the anonymous task can read it.
		final boolean dtcpFlag = isDtcp;
		final DownloadManagerHelper downloadHelper = DownloadManagerHelper.getInstance();
		new AsyncTask<Void, Void, DownloadItem>(){

			@Override
			protected DownloadItem doInBackground(Void... params) {
				// An empty target means no destination was chosen. The target must not be null
				// here.
				if (!target.equals(""))  {
					return downloadHelper.createItemWithTarget(resourceUri,
							target, bookmark.toString(), title);
				}
				else {
					// DTCP items without a target are created from the bookmark and title only,
					// without the URI. Other items are named title plus extension, e.g. "Song" +
					// ".mp3".
					if (dtcpFlag) {
						return downloadHelper.createItemWithoutTarget(bookmark.toString(), title);
					}
					else {
						return downloadHelper.createItem(resourceUri,
								title + fileExt, bookmark.toString());
					}
				}
			}
			
			@Override
			protected void onPostExecute(DownloadItem dlItem){
				// This runs on the UI thread, so the view-updating listener is attached there.
				downloadHelper.setItemListener(dlItem, new DownloadItemViewUpdater(dlItem, null,
						BrowseMediaActivity.this));
				Logger.debug(TAG,"Tag to dl: " + dlItem);
			}
		}.execute();
		return true;
	}

	/**
	 * Checks whether the intent needs further processing.
	 * @param intent the intent this activity was started with
	 * @return true if the call needs further processing; currently always the case
	 */
	private boolean handlePrivateIntent(Intent intent) {
		boolean doPlayContent = true;
		if (TwonkySDK.servers == null) {
			// Twonky SDK was never initialized
			doPlayContent = true;
		}
		return doPlayContent;
	}

	@Override
	public boolean onItemClicked(BrowseLevelController ctrl, ListItem item, View v) {
		if (LocalServers.isLocalServerItem(item)) {
			// Local server items are played directly
			playMediaItem(item);
		}
		else {
			// Other items are either played or offered for download
			playOrDownloadItem(item, v);
		}
		// A click is always reported as handled, whichever branch ran.
		return true;
	}

	@Override
	public boolean onItemLongClicked(BrowseLevelController ctrl, ListItem item, View v) {
		return false;
	}

	public boolean isItemHandled(BrowseLevelController blc, ListItem item, View v, boolean lpc) {
		return false;
	}

	@Override
	public boolean onItemClickedWithData(BrowseLevelController ctrl, ListItem item,
										 View v, Object data) {
		return false;
	}
	
	/**
	 * Decision order: no resource URI, then play; broadcast, then play; DTCP, then show the pop-up
	 * only if some resource allows move or copy; otherwise show the pop-up.
	 */
	private void playOrDownloadItem(final ListItem item, final View v) {
		
		// First, there should be a resource (Uri) to fetch
		if (item.getProperty(Enums.Metadata.RESOURCE_URI) == null) {
			playMediaItem(item);
			return;
		}

		// There is a URL. Checking if this needs special treatment in the context of DTCP support. 
		boolean isDtcp = false;
		// This count bounds both loops below. If it is zero, both loops are skipped and isDtcp
		// stays false.
		int maxHandlers = item.getPropertyCount(Enums.Metadata.RESOURCE_PROTOCOLINFO);
		for (int i=0; i < maxHandlers; i++) {
			String mimeType = item.getPropertyAt(Enums.Metadata.RESOURCE_MIMETYPE, i);
			if ((mimeType != null) && mimeType.contains("application/x-dtcp1")) {
				isDtcp = true;
				break;
			}
		}
		
		// Broadcast items are played, don't show pop-up
		String l0ItemObjectClass = item.getProperty(Enums.Metadata.OBJECTCLASS);
		boolean isBroadcast = l0ItemObjectClass != null && l0ItemObjectClass.contains("videoBroadcast");

		boolean showPopup = true;
		if (isBroadcast) {
			showPopup = false;
		}
		else if (isDtcp) {
			// Check if any of them can be moved or copied.
			showPopup = false;			
			for (int i=0; i<maxHandlers; ++i) {
				String canMove = item.getPropertyAt(Enums.Metadata.RESOURCE_DTCP_CANMOVE, i);
				// Only the exact string "1" grants the right; null or any other value denies it.
				boolean canm = ((canMove != null) && canMove.equals("1")) ? true : false;
				String canCopy = item.getPropertyAt(Enums.Metadata.RESOURCE_DTCP_CANCOPY, i);
				boolean canc = ((canCopy != null) && canCopy.equals("1")) ? true : false;
				if (canm || canc) {
					showPopup = true;
					break;
				}
			}
		}

		if (showPopup == false) {
			// Can neither be moved, neither copied, just play it
			playMediaItem(item);
		}

		// Otherwise offer the download pop-up
		else {
			DownloadPopupFragment popup = new DownloadPopupFragment(this, item, false, 1, v);
			popup.show(getSupportFragmentManager(), DownloadPopupFragment.TAG);
		}
	}
}
