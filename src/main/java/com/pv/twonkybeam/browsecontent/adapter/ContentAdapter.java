/*
 * Backs a list view whose rows are the local device from the Twonky SDK server list and, at other
 * positions, a download item, and builds a metadata item for the download folder. getView inflates
 * each row with the layout and view ids held in the ContentInfo, fills in the title and icon, and
 * tags the row so the shared click handler can tell which row was clicked. Clicks go to the
 * ItemClickListener with the matching ListItem. createDownloadFolder is static and does not touch
 * adapter state.
 */
package com.pv.twonkybeam.browsecontent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.browsecontent.list.ContentInfo;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemMetadata;

public class ContentAdapter extends BaseAdapter {
	
	/**
	 * Object type marker for the download folder item; it resolves to
	 * "ContentAdapter.download_folder".
	 */
	public static final String DOWNLOAD_FOLDER = ContentAdapter.class.getSimpleName() + ".download_folder";
	
	private ListItem downloadItem;
	private ItemClickListener listener;
	private ContentInfo viewIds;

	/** Rows are built from the browse state's layout and view ids; clicks go to the listener. */
	public ContentAdapter(ContentInfo viewIds, ItemClickListener listener) {
		this.viewIds = viewIds;
		this.listener = listener;
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}
	@Override
	public int getCount() {
		// The adapter reports one row, so the list only asks for position 0, the local device.
		return 1;
	}

	/**
	 * Position 0 gives the local device, or null if the SDK has no server list; any other position
	 * gives downloadItem.
	 */
	public ListItem itemAt(int position) {
		return position == 0 ? getThisDevice() : downloadItem; 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled views skip inflation; the layout resource id is viewIds.columnIndex.
			convertView = LayoutInflater.from(parent.getContext()).inflate(viewIds.columnIndex, null);
		}
		String title = null;
		ImageView icon;
		if (position == 0) {
			getThisDevice();
			title = viewIds.title;
			// The icon view id is viewIds.rowIndex; if the layout lacks that view, the row shows
			// no icon instead of failing.
			icon = (ImageView) convertView.findViewById(viewIds.rowIndex);
			if (icon != null) {
				icon.setImageResource(R.drawable.icon_list_device_tv);
			}
			// The tag is set on every bind because a recycled view may still carry the other row's
			// tag, and onClick reads it to pick the item.
			convertView.setTag("tag_this_device");
		} else {
			title = downloadItem.getProperty(Enums.Metadata.TITLE);
			icon = (ImageView) convertView.findViewById(viewIds.rowIndex);
			if (icon != null) {
				icon.setImageDrawable(downloadItem.getIcon());
			}
			convertView.setTag("tag_downloaded");
		}
		// The title view id is viewIds.depth; a missing view is skipped.
		TextView text = (TextView) convertView.findViewById(viewIds.depth);
		if (text != null) {
			text.setText(title);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					if (v.getTag().equals("tag_this_device")) {
						// The device is looked up again at click time, and the click is dropped if
						// the server list is null.
						ListItem item = getThisDevice();
						if (item != null) {
							listener.onItemClick(item, v);
						}
					} else {
						listener.onItemClick(downloadItem, v);
					}
				}
			}
		});
		return convertView;
	}
	
	public ListItem getThisDevice() {
		return (TwonkySDK.servers != null) ? TwonkySDK.servers.getLocalItem() : null;	
	}
	
	/** Builds the list item that stands for the download folder. */
	public static ListItem createDownloadFolder() {
		// Each field is keyed by its metadata key's Twonky value. The item is a container marked
		// as a directory and carries the DOWNLOAD_FOLDER marker as its object type. Both the title
		// and friendlyName take the download manager's server name.
		ImageCache2 imageCache2 = new ImageCache2();
		imageCache2.setValue(Enums.Metadata.TITLE.getTwonkyValue(), DownloadManagerHelper.getInstance().getServerName());
		imageCache2.putDrawable(Enums.Metadata.ICON.getTwonkyValue(), DownloadManagerHelper.getInstance().getDefaultIcon());
		imageCache2.setValue(Enums.Metadata.OBJECTCLASS.getTwonkyValue(), Enums.UpnpClass.CONTAINER.toString());
		imageCache2.setValue(Enums.Metadata.ISDIRECTORY.getTwonkyValue(), "true");
		imageCache2.setValue(Enums.Metadata.OBJECTTYPE.getTwonkyValue(), DOWNLOAD_FOLDER);
		imageCache2.setValue(Enums.Metadata.BOOKMARK.getTwonkyValue(), Enums.WellKnownBookmark.ALL_FAVORITES.toString());
		imageCache2.setValue("friendlyName", DownloadManagerHelper.getInstance().getServerName());
	    return new ListItemMetadata(imageCache2);
	}
}
