/*
 * Supplies a fixed list of menu rows from parallel arrays of titles and icon resource IDs, where
 * the clear and now-playing rows are enabled only while the play queue holds items. itemCount
 * caches the queue size: it is read in the constructor, updated from local queue broadcasts and
 * resynced in isEnabled, and the registered observer is told to refresh when the size changes.
 * Registering an observer subscribes the broadcast receiver and unregistering removes it, so
 * broadcasts arrive only while an observer is attached.
 */
package com.pv.twonkybeam.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.player.PlayQueue;

public class QueueAdapter implements ListAdapter {
	
	private DataSetObserver observer;
	private Context context;
	/**
	 * Indexed by list position together with iconResIds, so both arrays need the same length.
	 */
	private String[] items;
	private int[] iconResIds;
	private int layoutResId;
	private int alternateLayoutResId;
	private String clearTitle;
	private String nowPlayingTitle;
	/**
	 * Last known play-queue size; 0 when there is no queue.
	 */
	private int itemCount;

	public QueueAdapter(Context context, int layoutResId, int alternateLayoutResId, String[] items, int[] iconResIds) {
		this.context = context;
		this.layoutResId = layoutResId;
		this.alternateLayoutResId = alternateLayoutResId;
		this.items = items;
		this.iconResIds = iconResIds;
		this.clearTitle = this.context.getString(R.string.queueClearTitle);
		this.nowPlayingTitle = this.context.getString(R.string.player_tab_now_playing_title);
		PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
		itemCount = queue != null ? queue.getCount() : 0;
	}
	
	
	/**
	 * Listens for queue changes and refreshes the list when the queue becomes empty
	 * or receives its first item, so the queue-dependent entries get enabled or disabled.
	 */
	private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent!=null && intent.getAction().equals("com.pv.twonkybeam.player.queuemaster.active")) {
				if(intent.getExtras() !=null && intent.getExtras().containsKey(
						"com.pv.twonkybeam.player.queuemaster.active.itemcount")) {
					int nowCount=intent.getIntExtra("com.pv.twonkybeam.player.queuemaster.active.itemcount", 0);
					// Refreshes only when the count crosses zero: 3 to 5 does nothing, 3 to 0 or 0
					// to 1 refreshes, since only then do row states change.
					if (nowCount !=itemCount && (nowCount==0 || itemCount==0) && observer!=null) {//when clearing or adding first item
						observer.onChanged();
					}
					itemCount=nowCount;
				}
			}
		}
	};
	
	
	@Override
	public Object getItem(int position) {
		return getItemText(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False on an empty queue, which makes the list ask isEnabled row by row.
		return this.itemCount!=0;
	}

	@Override
	public int getCount() {
		// Row count comes from the fixed titles, not from the queue.
		return items.length;
	}


	public String getItemText(int position) {
		return items[position];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public int getItemViewType(int position) {
		// A transparent icon selects type 1 and the alternate layout; any other icon is type 0,
		// matching the two types reported by getViewTypeCount.
		return iconResIds[position] ==android.R.color.transparent?1:0;
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		View view;
		if (cv == null) {
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				view = LayoutInflater.from(context).inflate(layoutResId, null);
			}
			else {
				view = LayoutInflater.from(context).inflate(alternateLayoutResId, null);
			}
		}
		else {
			// A recycled view is reused as is; its layout is assumed to match this row's type.
			view = cv;
		}

		// Only TextView rows get their title, icon and enabled state set here.
		if (view instanceof TextView) {
			TextView textView = (TextView)view;
			textView.setText(items[position]);
			textView.setCompoundDrawablesWithIntrinsicBounds(iconResIds[position], 0, 0, 0);
			// isEnabled may itself update itemCount and notify the observer.
			textView.setEnabled(isEnabled(position));
		}
		return view;
	}


	@Override
	public boolean isEnabled(int position) {
		// The clear and now-playing entries are only enabled while the queue has items
		String title=getItemText(position);
		// Rows are matched by title text, so these rows must use exactly those strings.
		if (title.contentEquals(this.clearTitle) || title.contentEquals(this.nowPlayingTitle)) {
			PlayQueue queue=BeamPlaybackManager.getInstance().getPlayerQueue();
			if (queue!=null) {
				int nowCount=queue.getCount();
				// Any size change seen here, not only a zero crossing, updates the cache and
				// notifies the observer.
				if (itemCount!=nowCount) {
					itemCount=nowCount;
					if (this.observer!=null) {
						this.observer.onChanged();
					}					
				}
				// With no queue at all the row stays enabled.
				if (nowCount<=0) {
					return false;
				}
			}

		}
		return true;
	}
	
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Unregisters first so a second observer does not leave the receiver registered twice.
		if (this.observer!=null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(queueReceiver);
		}
		this.observer=observer;
		IntentFilter queueFilters = new IntentFilter();
		queueFilters.addAction("com.pv.twonkybeam.player.queuemaster.active");
		LocalBroadcastManager.getInstance(context).registerReceiver(queueReceiver, queueFilters);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Clears whatever observer is held, whichever one is passed in.
		this.observer=null;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(queueReceiver);
	}
	
}
