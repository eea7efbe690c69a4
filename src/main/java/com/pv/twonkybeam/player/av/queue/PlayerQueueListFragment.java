/*
 * Shows the active play queue as a drag-sortable list: rows can be dragged to reorder them or
 * removed, and tapping a row makes it current and broadcasts a play command. The adapter, row
 * layout and drag handle are chosen by fragmentType, so onCreateView calls the base class first to
 * read the type from the arguments. A data-set observer on the adapter re-checks the queue's
 * current index after every change, keeping the checked row in step with moves and removals.
 */
package com.pv.twonkybeam.player.av.queue;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.DragSortController;
import com.pv.twonkybeam.DragSortListView;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.BasePlayerActivity;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.queue.adapter.ItemRenderer;
import com.pv.twonkybeam.player.av.queue.adapter.MusicItemRenderer;
import com.pv.twonkybeam.player.av.queue.adapter.VideoItemRenderer;

public class PlayerQueueListFragment extends PlayerListFragment {

	private static final String TAG = PlayerQueueListFragment.class.getSimpleName();

	private DragSortListView listView;
	private PlayerQueueAdapter<BeamInfo> queueAdapter = null;
	private ItemRenderer itemRenderer;
	private QueueDragController dragController;

	protected int getLayoutResId() {
		return R.layout.wizard_player_item_list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The drop and remove listeners are attached here, on the list taken from getListView().
		listView = (DragSortListView) getListView();
		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState) {
		// The base call sets fragmentType, which createDragController and bindQueueAdapter both
		// branch on.
		super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout layout = (LinearLayout) inflater.inflate(getLayoutResId(), container, false);
		listView = (DragSortListView) layout.findViewById(android.R.id.list);

		dragController = createDragController(listView);
		listView.setFloatViewManager(dragController);
		listView.setOnTouchListener(dragController);
		// Single choice mode lets setItemChecked in selectCurrentItem mark exactly one row as
		// current.
		listView.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);

		bindQueueAdapter(layout);

		return layout;
	}

	private boolean bindQueueAdapter(View view) {
		// Returns false and leaves any earlier adapter in place when the activity is not a
		// BasePlayerActivity or has no play queue.
		boolean ret = true;

		FragmentActivity activity = getActivity();
		PlayQueue removeFilter = null;
		if (activity instanceof BasePlayerActivity) {
			BasePlayerActivity player = (BasePlayerActivity) activity;
			removeFilter = player.getPlayQueue();
		}

		if (removeFilter == null) {
			ret = false;
		} else {
			if (queueAdapter != null) {
				// The observer is detached from the old adapter before it is replaced, so the old
				// adapter no longer triggers selectCurrentItem.
				queueAdapter.unregisterDataSetObserver(adapterObserver);
			}

			// Only MUSIC gets the music renderer and row layout; VIDEO and UNKNOWN both use the
			// video ones.
			if (fragmentType == PlayerListFragmentType.MUSIC) {
				itemRenderer = new MusicItemRenderer(getActivity());
				queueAdapter = new PlayerQueueAdapter<BeamInfo>(getActivity(), R.layout.wizard_player_music_list_item, removeFilter, itemRenderer);
			} else {
				itemRenderer = new VideoItemRenderer(getActivity());
				queueAdapter = new PlayerQueueAdapter<BeamInfo>(getActivity(), R.layout.wizard_player_video_list_item, removeFilter, itemRenderer);
			}
			setListAdapter(queueAdapter);
			queueAdapter.registerDataSetObserver(adapterObserver);
		}

		return ret;
	}

	public QueueDragController createDragController(DragSortListView listView) {
		QueueDragController queueDragController = new QueueDragController(listView);
		// The drag handle id matches the index view of the row layout that bindQueueAdapter picks
		// for the same fragmentType.
		if (fragmentType == PlayerListFragmentType.MUSIC) {
			queueDragController.setDragHandleId(R.id.wizard_player_music_list_item_media_index);
		} else {
			queueDragController.setDragHandleId(R.id.wizard_player_video_list_item_media_index);
		}

		queueDragController.setClickRemoveId(R.id.click_remove);
		queueDragController.setRemoveEnabled(true);
		queueDragController.setSortEnabled(true);
		queueDragController.setDragInitMode(0);
		queueDragController.setRemoveMode(1);
		return queueDragController;
	}

	private class QueueDragController extends DragSortController {

		DragSortListView listView;

		public QueueDragController(DragSortListView dragSortListView) {
			super(dragSortListView);
			listView = dragSortListView;
		}

		@Override
		public View onCreateFloatView(int position) {
			// A fresh row is built with a null convertView so the floating copy is separate from
			// the row shown in the list, and it is drawn as selected.
			View view = queueAdapter.getView(position, null, listView);
			view.setSelected(true);
			return view;
		}

		@Override
		public void onDestroyFloatView(View view) {
		}

		/**
		 * Drags may only start from the left third of the list.
		 */
		@Override
		public int startDragPosition(MotionEvent ev) {
			int position = super.dragHandleHitPosition(ev);

			int width = listView.getWidth();

			int x = (int) ev.getX();

			// With a list 900 px wide, a touch at x = 299 keeps the handle position, while x = 300
			// returns -1 and starts no drag; width / 3 uses integer division.
			if (x >= width / 3) {
				position = -1;
			}

			return position;
		}
	}

	private DataSetObserver adapterObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			Logger.verbose(TAG, "onChanged()");
			// Reselects the current item on every change without calling setSelection(...).
			selectCurrentItem(false);
		}

		@Override
		public void onInvalidated() {
			Logger.verbose(TAG, "onInvalidated()");
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		Logger.verbose(TAG, "onListItemClick() " + position);

		FragmentActivity activity = getActivity();
		PlayQueue queue = null;

		if (activity instanceof BasePlayerActivity) {

			BasePlayerActivity basePlayerActivity = (BasePlayerActivity) activity;
			// The last error is cleared before the queue index changes and the play command is
			// sent.
			basePlayerActivity.clearLastError();

			queue = basePlayerActivity.getPlayQueue();
		}
		if (queue != null) {

			BeamInfo item = queue.getItem(position);
			Logger.info(TAG, "onListItemClick(), item= " + item);
			// The queue index is set before the broadcast, and the broadcast also carries the item
			// itself under "beam info".
			queue.setIndex(position);

			Intent command = new Intent("Twonky Beam Play Action");
			command.putExtra("Twonky Beam Play Command", "play");
			command.putExtra("beam info", item);
			command.putExtra("item position", 0);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(command);
		}
	}

	@Override
	public boolean selectCurrentItem(boolean select) {

		boolean retval = false;

		// Returns true whenever the queue has a current index, whether or not the list was
		// scrolled to it.
		if (getListView() != null) {

			final Integer selected = queueAdapter.getSelectedPosition();
			if (selected != null) {

				if (select) {
					// setSelection(...) runs only when select is true; the check below runs either way.
					setSelection(selected.intValue());
				}
				// setItemChecked is posted to the list's message queue so it runs after pending
				// layout; an IllegalStateException there is logged and dropped.
				getListView().post(new Runnable() {
					@Override
					public void run() {
						try {
							getListView().setItemChecked(selected, true);
						} catch (IllegalStateException e) {
							Logger.warn(TAG, "update() IllegalStateException when calling setItemChecked");
						}
					}
				});

				retval = true;
			}
		}
		return retval;
	}

	private final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping a row where it started changes nothing and sends no notification.
			if (from != to) {
				queueAdapter.moveItem(from, to);
			}
		}
	};
	private final DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int position) {
			// Removal goes through removeItemAt, which notifies observers only when the queue
			// actually removed the position.
			queueAdapter.removeItemAt(position);
		}
	};
}
