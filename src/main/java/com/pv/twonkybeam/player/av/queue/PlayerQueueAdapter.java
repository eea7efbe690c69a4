/*
 * Adapts a PlayQueue to a list view: the count, the items and the selected position are read from
 * the queue on each call, not from ArrayAdapter's own list, and each row is drawn by the supplied
 * ItemRenderer. Moves and removals go to the queue and then notify observers. Rows whose item is
 * still null schedule one delayed data-set refresh through a handler shared by every adapter
 * instance.
 */
package com.pv.twonkybeam.player.av.queue;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.queue.adapter.ItemRenderer;
import com.pv.twonkysdk.Enums;

import java.util.ArrayList;

public class PlayerQueueAdapter<T> extends ArrayAdapter implements ItemRemover {

	//get a reference to the queuemaster
	private final PlayQueue queueMaster;

	protected final Context context;

	protected final int layoutResId;

	protected final ItemRenderer itemRenderer;

	@Override
	public Object getItem(int position) {
		return getBeamInfo(position);
	}

	//construct with context, layout, queue and item renderer
	public PlayerQueueAdapter(Context context, int layoutResourceId, PlayQueue toShow, ItemRenderer itemRenderer) { // SUPRESS CHECKSTYLE

		super(context, layoutResourceId);

		this.context = context;
		this.layoutResId = layoutResourceId;
		this.itemRenderer = itemRenderer;
		this.queueMaster = toShow;
		//check for a null data input
		if (queueMaster == null) {
			// The queue is required because every count, item, move and remove call is delegated
			// to it.
			throw new NullPointerException("Queue master has to be defined");
		}

		// refreshHandler is static, so the most recently constructed adapter is the one its
		// refresh messages notify.
		refreshHandler.setAdapter(this);
	}

	/**
	 * All items are reported as enabled; see isEnabled(int) for the state of a single item.
	 *
	 * @return always true
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * How many items are in the queue represented by this adapter.
	 *
	 * @return the total number of items in the list
	 */
	@Override
	public int getCount() {
		return queueMaster.getCount();
	}

	public Integer getSelectedPosition() {
		return queueMaster.getCurrentIndex();
	}

	public BeamInfo getBeamInfo(int index) {
		return queueMaster.getItem(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(layoutResId, null);
		}

		BeamInfo item = queueMaster.getItem(position);


		if (itemRenderer != null) {

			itemRenderer.render(row, position, item);
			// The enabled state comes from isEnabled, which removes a directory item from the
			// queue while the row is being drawn.
			row.setEnabled(isEnabled(position));

			if (item == null) {
				// A null item gets a refresh 100 ms later, which makes the list call getView again
				// for its visible rows.
				scheduleRefresh();
			}
		}

		return row;
	}


	/**
	 * Directories are removed from the queue and reported as disabled.
	 */
	@Override
	public boolean isEnabled(int position) {

		boolean result = true;

		BeamInfo info = getBeamInfo(position);

		if (info != null) {

			if (Enums.ObjectType.DIRECTORY.equals(info.getObjectClass().getObjectType())) {

				removeItemAt(position);
				result = false;

			} else {

				ArrayList<String> protocols = info.getProtocolInfo();

				// With protocol entries, the item is enabled if findQueueIndex returns non-zero
				// for any one of them; for example results 0 and 3 enable it, while 0 and 0 do
				// not. Without entries the MIME type alone decides, and a result of 0 disables the
				// item.
				if (!protocols.isEmpty()) {
					result = false;
					for (String protocol : protocols) {
						if (BeamPlaybackManager.getInstance().findQueueIndex(protocol) != 0) {
							result = true;
							break;
						}
					}
				} else {
					if (BeamPlaybackManager.getInstance().findQueueIndex(info.getMime()) == 0) {
						result = false;
					}
				}
			}
		}
		return result;
	}

	@Override
	public void removeItem(Integer position) {
		queueMaster.setIndex(position);
	}

	public void removeItemAt(Integer position) {
		if (queueMaster.remove(position)) {
			// Observers are notified only when the queue reports that it removed something.
			notifyDataSetChanged();
		}
	}

	public void moveItem(Integer oldPosition, Integer newPosition) {
		queueMaster.move(oldPosition, newPosition);
		notifyDataSetChanged();
	}

	private static RefreshHandler refreshHandler = new RefreshHandler();

	private void scheduleRefresh() {
		// Only one refresh is pending at a time, so many null rows drawn within 100 ms lead to a
		// single notifyDataSetChanged.
		if (!refreshHandler.hasMessages(ACTION_REFRESH)) {
			refreshHandler.sendEmptyMessageDelayed(ACTION_REFRESH, 100L);
		}
	}

	private static class RefreshHandler extends PausableMessageHandler {

		protected ArrayAdapter<BeamInfo> adapter;

		@Override
		final protected void processMessage(Message msg) {
			// The adapter field is read once into a local, and a null adapter turns the message
			// into a no-op.
			ArrayAdapter<BeamInfo> current = adapter;
			if (current != null) {
				switch (msg.what) {
					case ACTION_REFRESH:
						current.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		}

		final void setAdapter(ArrayAdapter<BeamInfo> adapter) {
			this.adapter = adapter;
		}

		@Override
		final protected boolean shouldQueue(Message msg) {
			return false;
		}
	}


	private final static int ACTION_REFRESH = 12008;

}
