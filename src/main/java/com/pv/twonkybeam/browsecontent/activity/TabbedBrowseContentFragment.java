/*
 * Shows a media server's top-level folders as tabs in a FragmentTabHost, which starts out with a
 * single loading tab. onActivityCreated reads the server title and bookmark from the activity
 * intent, then calls initContentBrowsing. That method waits for a TwonkyManager instance, and for
 * it to be ready, before sending a start-fetch message to uiHandler. The folder fetcher's listener
 * answers with a setup-tabs message carrying the fetched items. It sends a no-tabs message instead
 * when a non-local server has a non-directory item, and that restarts the activity with content
 * listed at the root. uiHandler is paused in onPause and onSaveInstanceState and resumed in
 * onResume, and every tab change runs from its messages; retry counters limit how long stack and
 * fetch failures are retried before an error tab replaces all tabs.
 */
package com.pv.twonkybeam.browsecontent.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseContentFolderItemsFetcher;
import com.pv.twonkybeam.browsecontent.BrowseContentFolderItemsFetcher.FetcherListener;
import com.pv.twonkybeam.browsecontent.LocalServers;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkybeam.util.UpnpUtil;
import com.pv.twonkybeam.util.UpnpUtil.PersistantId;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.list.ListItem;

import java.util.List;

public class TabbedBrowseContentFragment extends LocalContentFragment {
	private static final String TAG = TabbedBrowseContentFragment.class.getSimpleName();

	/**
	 * Taken from the intent extras; when both are null, initContentBrowsing fills them from the
	 * local server item, and the start-fetch step repeats that lookup while the bookmark is still
	 * null.
	 */
	private String title;
	private Bookmark bookmark;

	/**
	 * Counts one-second retries while TwonkyManager.getInstance() is null. Values 0 to 9 retry, so
	 * the eleventh call sends the fetcher-error message instead.
	 */
	private int stackRetryCount = 0;
	/**
	 * Counts fetch errors. The first 10 each schedule a new start-fetch after 2 seconds, and the
	 * eleventh shows the error tab; both counters are reset only in onActivityCreated.
	 */
	private int fetchRetryCount = 0;

	/**
	 * Created in onCreateView and set to null in onDestroyView. isSelectable, isEditable,
	 * refreshContent, clearContent and handleStackError use it without a null check, so they must
	 * run only while the view exists.
	 */
	private FragmentTabHost tabHost;

	/**
	 * Replaced on each start or redo fetch, so onDestroyView stops only the most recent fetcher.
	 */
	private BrowseContentFolderItemsFetcher folderFetcher;

	/**
	 * Decides three things: whether non-directory root items force the root-list fallback
	 * (non-local servers only), whether a DVR tab is added, and whether missing media kinds
	 * trigger a refetch instead of fallback tabs.
	 */
	private boolean isLocalServer;

	/*--------------------------------*/
	/* LocalContentFragment overrides */
	/*--------------------------------*/

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.verbose(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		Intent intent = this.getActivity().getIntent();
		this.title = intent.getStringExtra(BrowseMediaActivity.SERVER_TITLE);
		this.bookmark = Enums.toBookmark(intent.getStringExtra(BrowseMediaActivity.SERVER_BOOKMARK));
		// Resetting here gives a recreated fragment the full retry budget again.
		stackRetryCount = 0;
		fetchRetryCount = 0;

		// Must run after title and bookmark are set, since it decides local-server status from the
		// bookmark.
		initContentBrowsing();

		Logger.info(TAG, "onActivityCreated() [" + title + ", " + bookmark + "]");
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.verbose(TAG, "onCreateView");

		// The tab host itself is the fragment's root view, and its tab fragments are managed by
		// the child fragment manager.
		this.tabHost = new FragmentTabHost(this.getActivity());
		tabHost.setup(this.getActivity(), this.getChildFragmentManager(), R.id.tabhost);

		//
		// set top-padding of tab bar
		//
		int topPadding = (int) this.getResources().getDimension(R.dimen.wizard_tabbar_top_padding);
		tabHost.setPadding(0, topPadding, 0, 0);

		tabHost.getTabWidget().setDividerDrawable(R.drawable.bg_tab_divider);

		// The check is greater than 14, so API level 14 itself skips the divider padding.
		if (Build.VERSION.SDK_INT > 14) {
			tabHost.getTabWidget().setDividerPadding(2);
		}

		// Placeholder tab tagged LOADING that shows the loading layout. addTabs clears all tabs
		// while the current tab is LOADING or ERROR, before it adds the real ones.
		Bundle args = new Bundle();
		args.putInt(BrowseContentEmptyFragment.LAYOUT_RES_ID_KEY, R.layout.loading_local_content);
		tabHost.addTab(tabHost.newTabSpec("LOADING").setIndicator(" "), BrowseContentEmptyFragment.class, args);

		// The hosting activity receives tab-change callbacks only if it implements
		// OnTabChangeListener.
		if (this.getActivity() instanceof OnTabChangeListener) {
			tabHost.setOnTabChangedListener((OnTabChangeListener) this.getActivity());
		}

		return tabHost;
	}

	@Override
	public void onResume() {
		Logger.verbose(TAG, "onResume");
		super.onResume();
		// Pairs with the pause calls in onPause and onSaveInstanceState.
		this.uiHandler.resume();

		// make sure, active fragment gets a refresh of its content
		if (this.tabHost != null) {
			String htAvtiveEntry = this.tabHost.getCurrentTabTag();
			Fragment f = this.getChildFragmentManager().findFragmentByTag(htAvtiveEntry);
			if (f != null && f instanceof BrowseContentFragment) {
				((BrowseContentFragment) f).refreshContent();
			}
		}
	}

	@Override
	public void onDestroyView() {
		Logger.verbose(TAG, "onDestroyView");
		super.onDestroyView();
		// Drops pending start-fetch messages, including the 1-second and 2-second retries, so no
		// new fetcher is created after the view is gone; other pending codes such as redo-fetch
		// are not removed.
		this.uiHandler.removeMessages(HDLR_CMD_START_FETCHER_QUERY);

		if (this.folderFetcher != null) {
			this.folderFetcher.stopFetch();
		}

		// Called whether or not initContentBrowsing registered the listener.
		TwonkyManager.unregisterStatusListener(this.stackStatusListener);

		// With the tab host null, addTabs and handleFetcherError return early for messages handled
		// after this.
		this.tabHost = null;
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pauses here as well as in onPause, because fragment transactions are not allowed once
		// state has been saved.
		this.uiHandler.pause();
	}

	@Override
	public void onPause() {
		Logger.verbose(TAG, "onPause");
		super.onPause();
		this.uiHandler.pause();
	}

	@Override
	public boolean isSelectable() {
		// Delegates to the current tab's fragment; gives false when that fragment is missing or is
		// not a BrowseContentFragment.
		String htAvtiveEntry = this.tabHost.getCurrentTabTag();
		Fragment f = this.getChildFragmentManager().findFragmentByTag(htAvtiveEntry);
		return (f != null && f instanceof BrowseContentFragment) ? ((BrowseContentFragment) f).isSelectable() : false;
	}

	@Override
	public boolean isEditable() {
		String htAvtiveEntry = this.tabHost.getCurrentTabTag();
		Fragment f = this.getChildFragmentManager().findFragmentByTag(htAvtiveEntry);
		return (f != null && f instanceof BrowseContentFragment) ? ((BrowseContentFragment) f).isEditable() : false;
	}

	@Override
	public void refreshContent() {
		// Forwarded only to the fragment of the current tab; other tabs are left untouched.
		String htAvtiveEntry = this.tabHost.getCurrentTabTag();
		Fragment f = this.getChildFragmentManager().findFragmentByTag(htAvtiveEntry);
		if (f != null && f instanceof BrowseContentFragment) {
			((BrowseContentFragment) f).refreshContent();
		}
	}

	@Override
	public void clearContent() {
		String htAvtiveEntry = this.tabHost.getCurrentTabTag();
		Fragment f = this.getChildFragmentManager().findFragmentByTag(htAvtiveEntry);
		if (f != null && f instanceof BrowseContentFragment) {
			((BrowseContentFragment) f).clearContent();
		}
	}

	/*---------*/
	/* private */
	/*---------*/

	private final FetcherListener folderItemsListener = //
	new FetcherListener() {
		@Override
		public void onItemsFetched(List<ListItem> listItems) {
			Logger.verbose(TAG, "FolderItemsListener::onItemsReady");

			// For a non-local server, one non-directory item stops tab setup and sends the no-tabs
			// message instead. For a local server the loop never returns early.
			for (ListItem item : listItems) {
				if (!isLocalServer && !item.isDirectory()) {
					Message msg = uiHandler.obtainMessage(HDLR_CMD_HANDLE_NO_TABS);
					uiHandler.sendMessage(msg);
					return;
				}
			}

			Message msg = uiHandler.obtainMessage(HDLR_CMD_SETUP_TABS);
			// The list travels as msg.obj, and processMessage checks that it is a List before
			// casting it.
			msg.obj = listItems;
			uiHandler.sendMessage(msg);
		}

		@Override
		public void onFetchError() {
			Logger.verbose(TAG, "FolderItemsListener::onError");
			uiHandler.sendEmptyMessage(HDLR_CMD_HANDLE_FETCHER_ERROR);
		}
	};

	/**
	 * Registered by initContentBrowsing while TwonkyManager is not ready. Only
	 * onRenderingSessionStarted acts, by starting the fetch; a stack restart is only logged and a
	 * stack failure is ignored.
	 */
	final TwonkyManager.StatusListener stackStatusListener = new TwonkyManager.StatusListener() {
		@Override
		public void onStackRestarting() {
			Logger.info(TAG, "TwonkyManagerStatusListener::onStackDown");
		}

		@Override
		public void onRenderingSessionStarted() {
			Logger.info(TAG, "TwonkyManagerStatusListener::onStackUp");
			uiHandler.sendEmptyMessage(HDLR_CMD_START_FETCHER_QUERY);
		}

		@Override
		public void onStackFailed() {
		}
	};

	/*--------------*/
	/* UI Code part */
	/*--------------*/

	private final int HDLR_CMD_INIT_CONTENT_BROWSING = 200;
	/**
	 * Message codes for uiHandler; processMessage dispatches on msg.what.
	 */
	private final int HDLR_CMD_START_FETCHER_QUERY = 201;
	private final int HDLR_CMD_REDO_FETCHER_QUERY = 202;
	private final int HDLR_CMD_SETUP_TABS = 203;
	private final int HDLR_CMD_HANDLE_FETCHER_ERROR = 204;
	private final int HDLR_CMD_HANDLE_TWONKY_STACK_ERROR = 205;
	private final int HDLR_CMD_HANDLE_NO_TABS = 206;

	/**
	 * Every fetch start, tab setup and error step of this fragment runs from these messages.
	 * shouldQueue returns true for every message, so no message code is exempt from the handler's
	 * pause handling.
	 */
	private final PausableMessageHandler uiHandler = new PausableMessageHandler() {

		@Override
		protected void processMessage(Message msg) {
			switch (msg.what) {
			case HDLR_CMD_INIT_CONTENT_BROWSING:
				Logger.verbose(TAG, "handleMessage, HDLR_CMD_INIT_CONTENT_BROWSING");
				initContentBrowsing();
				break;
			case HDLR_CMD_START_FETCHER_QUERY:
				Logger.verbose(TAG, "handleMessage, HDLR_CMD_START_FETCHER_QUERY, title: " + title + ", bookmark:" +
						bookmark);
				// The bookmark can still be null if no local server item existed at init. It is
				// looked up again here, and if found, the server is marked as local.
				if (bookmark == null) {
					Logger.verbose(TAG, "handleMessage, HDLR_CMD_START_FETCHER_QUERY, try to refetch local server data");
					ListItem item = BrowseContentController.getLocalServerItem();
					if (item != null) {
						title = item.getProperty(Metadata.TITLE);
						bookmark = item.getBookmark();
						Logger.verbose(TAG,
								"handleMessage, HDLR_CMD_START_FETCHER_QUERY, found local server data, bookmark=" +
										bookmark);
						isLocalServer = true;
					}
				}
				if (bookmark != null) {
					// Results arrive through folderItemsListener as setup-tabs, no-tabs or
					// fetcher-error messages.
					folderFetcher = new BrowseContentFolderItemsFetcher(folderItemsListener, title, bookmark);
				} else {
					Logger.warn(TAG,
							"handleMessage, HDLR_CMD_START_FETCHER_QUERY, bookmark still null, retry in 1000ms");
					// Removing the code before resending keeps at most one retry pending. The step
					// therefore polls once per second until a bookmark appears, with no retry
					// limit.
					this.removeMessages(HDLR_CMD_START_FETCHER_QUERY);
					this.sendEmptyMessageDelayed(HDLR_CMD_START_FETCHER_QUERY, 1000);
				}
				break;
			// Sent by addTabs 2 seconds after a local server pass that still lacks a music, video
			// or photo tab. Unlike the start step, it does not look up the local server again.
			case HDLR_CMD_REDO_FETCHER_QUERY:
				Logger.verbose(TAG, "handleMessage, HDLR_CMD_REDO_FETCHER_QUERY, local server bookmark=" + bookmark);
				if (bookmark != null) {
					folderFetcher = new BrowseContentFolderItemsFetcher(folderItemsListener, title, bookmark);
				}
				break;
			case HDLR_CMD_SETUP_TABS:
				Logger.verbose(TAG, "handleMessage, HDLR_CMD_SETUP_TABS");
				if (msg.obj instanceof List) {
					final List<ListItem> items = (List<ListItem>) msg.obj;
					// Posting makes addTabs run as a later entry on the handler's queue instead of
					// inside processMessage.
					this.post(new Runnable() {
						@Override
						public void run() {
							addTabs(items);
						}
					});
				}
				break;
			case HDLR_CMD_HANDLE_NO_TABS:
				Logger.verbose(TAG, "handleMessage, HDLR_CMD_HANDLE_NO_TABS");
				handleContentItemsAtRoot();
				break;
			case HDLR_CMD_HANDLE_FETCHER_ERROR:
				Logger.warn(TAG, "handleMessage, HDLR_CMD_HANDLE_FETCHER_ERROR");
				handleFetcherError();
				break;
			case HDLR_CMD_HANDLE_TWONKY_STACK_ERROR:
				Logger.warn(TAG, "handleMessage, HDLR_CMD_HANDLE_TWONKY_STACK_ERROR");
				handleStackError();
				break;
			}
		}

		@Override
		protected boolean shouldQueue(Message msg) {
			return true;
		}

	};

	/**
	 * Tab kinds found by resolveTabType. addTabs uses getTabTag only for MUSIC, VIDEOS and PHOTOS,
	 * so every folder of one of those kinds shares a single tag.
	 */
	private enum TabContentType {
		DVR, //
		VIDEOS, //
		MUSIC, //
		PHOTOS, //
		ERROR, //
		UNKNOWN;

		/**
		 * UNKNOWN maps to the empty string.
		 */
		public static String getTabTag(TabContentType tct) {
			String res = "";
			switch (tct) {
			case DVR:
				res = "DVR";
				break;
			case VIDEOS:
				res = "VIDEOS";
				break;
			case MUSIC:
				res = "MUSIC";
				break;
			case PHOTOS:
				res = "PHOTOS";
				break;
			case ERROR:
				res = "ERROR";
				break;
			default:
				break;
			}
			return res;
		}
	}

	/**
	 * Builds tabs from the fetched root folders. Example for a local server that returns only
	 * music and video folders: a DVR tab is added if absent, then MUSIC and VIDEOS tabs, and
	 * because photos are missing, a redo fetch is sent after 2 seconds. On that second pass the
	 * existing tags are found and skipped, so only new kinds get added.
	 */
	private void addTabs(List<ListItem> listItems) {
		if (this.tabHost == null) {
			return;
		}

		Logger.verbose(TAG, "addTabs");

		// The placeholder is removed only while it is the current tab, so a later pass keeps the
		// real tabs already added.
		if ("LOADING".equals(tabHost.getCurrentTabTag()) || "ERROR".equals(tabHost.getCurrentTabTag())) {
			tabHost.clearAllTabs();
		}

		//
		// insert DVR tab at first position for the local server
		//
		Bundle args = new Bundle();

		// The DVR indicator view is tagged DVR, so this lookup finds a DVR tab from an earlier
		// pass and prevents a duplicate.
		boolean isDVRTabCreated = this.tabHost.findViewWithTag("DVR") != null;
		if (this.isLocalServer && !isDVRTabCreated) {
			args.putString(BrowseMediaActivity.SERVER_TITLE,
					this.getString(R.string.local_content_downloaded_server_name));
			// The DVR tab browses a fixed bookmark string rather than a bookmark taken from the
			// fetched list.
			args.putString(BrowseMediaActivity.SERVER_BOOKMARK, "browse_content_downloaded_folder_id");

			String dvrTabTitle = this.getString(R.string.mymedia_tab_title_dvr);
			View btnView = createTabView(dvrTabTitle, TabContentType.DVR);
			// If no tab view could be built, the plain title serves as the indicator.
			if (btnView == null) {
				this.tabHost.addTab(this.tabHost.newTabSpec("TAG__DVR").setIndicator(dvrTabTitle),
						BrowseContentFragment.class, args);
			} else {
				btnView.setTag("DVR");
				this.tabHost.addTab(this.tabHost.newTabSpec("TAG__DVR").setIndicator(btnView),
						BrowseContentFragment.class, args);
			}
		}

		// The null check comes after the DVR step, so a local server still gets its DVR tab when
		// the list is null.
		if (listItems == null) {
			Logger.warn(TAG, "addTabs, root object list null, bail out");
			return;
		}

		boolean isMusicDefined = false;
		boolean isVideoDefined = false;
		boolean isPictureDefined = false;
		for (ListItem li : listItems) {
			if (li == null || !(li instanceof ListItem)) {
				continue;
			}

			String contentTitle = li.getProperty(Metadata.TITLE);
			Logger.verbose(TAG, "addTabs, tab with title: " + contentTitle);
			Logger.verbose(TAG, "addTabs, listItem: " + li);
			// The default tag comes from the item's bookmark, one per item. Music, videos and photos use
			// their type name instead, so a second folder of the same kind maps to an existing tab.
			String tag = "TAG_" + li.getBookmark();
			args = new Bundle();
			args.putString(BrowseMediaActivity.SERVER_TITLE, contentTitle);
			args.putString(BrowseMediaActivity.SERVER_BOOKMARK, li.getBookmark().toString());

			TabContentType tct = resolveTabType(li);
			if (tct == TabContentType.MUSIC) {
				isMusicDefined = true;
				tag = TabContentType.getTabTag(tct);
			} else if (tct == TabContentType.VIDEOS) {
				isVideoDefined = true;
				tag = TabContentType.getTabTag(tct);
			} else if (tct == TabContentType.PHOTOS) {
				tag = TabContentType.getTabTag(tct);
				args.putInt("wizard_content_layout_key", 1);
				isPictureDefined = true;
			}

			// For a local server, an item is skipped when its tag already exists or when no tab
			// view could be built, which lets repeated redo passes add only new kinds. For other
			// servers every item is added, with no duplicate-tag check.
			if (this.isLocalServer) {
				View btnView = createTabView(contentTitle, tct);
				boolean isTabCreated = this.tabHost.findViewWithTag(tag) != null;
				if (btnView != null && !isTabCreated) {
					Logger.verbose(TAG, "add tab with TAG=" + tag);
					btnView.setTag(tag);
					this.tabHost.addTab(this.tabHost.newTabSpec(tag).setIndicator(btnView),
							BrowseContentFragment.class, args);
				} else {
					Logger.verbose(TAG, "addTabs, tab with TAG=" + tag + " already exists");
				}
			} else {
				View btnView = createTabView(contentTitle, tct);
				Logger.verbose(TAG, "add tab with TAG=" + tag);
				if (btnView == null) {
					this.tabHost.addTab(this.tabHost.newTabSpec(tag).setIndicator(contentTitle),
							BrowseContentFragment.class, args);
				} else {
					btnView.setTag(tag);
					this.tabHost.addTab(this.tabHost.newTabSpec(tag).setIndicator(btnView),
							BrowseContentFragment.class, args);
				}
			}
		}

		// A local server that lacks any of the three kinds schedules another redo fetch. Each pass
		// from that redo schedules one more while a kind is still missing.
		if (this.isLocalServer) {
			if (!isMusicDefined || !isPictureDefined || !isVideoDefined) {
				this.uiHandler.sendEmptyMessageDelayed(HDLR_CMD_REDO_FETCHER_QUERY, 2000);
			} else {
				addFallbackTabs(listItems, isMusicDefined, isPictureDefined, isVideoDefined);
			}
		} else {
			addFallbackTabs(listItems, isMusicDefined, isPictureDefined, isVideoDefined);
		}
	}

	/**
	 * Adds empty placeholder tabs for the missing kinds, in the order music, videos, photos. This
	 * happens only when the list has at most three items and at least one known kind was found.
	 * Tags count up from 100: with music missing it gets TAG_100, then videos TAG_101 and photos
	 * TAG_102. With only music present, videos get TAG_100 and photos TAG_101.
	 */
	private void addFallbackTabs(List<ListItem> listItems, boolean isMusicDefined,
			boolean isPictureDefined, boolean isVideoDefined) {
		Bundle args;
		//
		// fallback to create tabs for music, videos and/or pictures
		//
		args = new Bundle();
		// These loading-layout args reach the placeholder only for a local server; other servers
		// pass null args.
		args.putInt(BrowseContentEmptyFragment.LAYOUT_RES_ID_KEY, R.layout.loading_local_content);
		if (listItems.size() <= 3 && (isMusicDefined || isPictureDefined || isVideoDefined)) {
			int numberOfTabs = 101;
			if (!isMusicDefined) {
				String tabTitle = getString(R.string.local_server_music);
				View btnView = createTabView(tabTitle, TabContentType.MUSIC);
				if (this.isLocalServer) {
					this.tabHost.addTab(this.tabHost.newTabSpec("TAG_" + String.valueOf(100)).setIndicator(btnView),
							BrowseContentEmptyFragment.class, args);
				} else {
					this.tabHost.addTab(this.tabHost.newTabSpec("TAG_" + String.valueOf(100)).setIndicator(btnView),
							BrowseContentEmptyFragment.class, null);
				}
			} else {
				numberOfTabs = 100;
			}
			if (!isVideoDefined) {
				String tabTitle = getString(R.string.local_server_videos);
				View btnView = createTabView(tabTitle, TabContentType.VIDEOS);
				if (this.isLocalServer) {
					this.tabHost.addTab(this.tabHost.newTabSpec("TAG_" + String.valueOf(numberOfTabs++)).setIndicator(
							btnView), BrowseContentEmptyFragment.class, args);
				} else {
					this.tabHost.addTab(this.tabHost.newTabSpec("TAG_" + String.valueOf(numberOfTabs++)).setIndicator(
							btnView), BrowseContentEmptyFragment.class, null);
				}
			}
			if (!isPictureDefined) {
				String tabTitle = getString(R.string.local_server_photos);
				View btnView = createTabView(tabTitle, TabContentType.PHOTOS);
				if (this.isLocalServer) {
					this.tabHost.addTab(this.tabHost.newTabSpec("TAG_" + String.valueOf(numberOfTabs++))
							.setIndicator(btnView), BrowseContentEmptyFragment.class, args);
				} else {
					this.tabHost.addTab(this.tabHost.newTabSpec("TAG_" + String.valueOf(numberOfTabs++))
							.setIndicator(btnView), BrowseContentEmptyFragment.class, null);
				}
			}
		}
	}

	/**
	 * Resolves the server and then starts fetching. With no TwonkyManager instance it re-posts
	 * itself every second, up to the stackRetryCount limit.
	 */
	private void initContentBrowsing() {
		Logger.verbose(TAG, "initContentBrowsing");
		if (TwonkyManager.getInstance() != null) {
			// Falls back to the local server only when both extras were missing.
			if (this.bookmark == null && this.title == null) {
				ListItem item = BrowseContentController.getLocalServerItem();
				if (item != null) {
					this.title = item.getProperty(Metadata.TITLE);
					this.bookmark = item.getBookmark();
				}
			}

			// Decided from the bookmark as it is now, possibly null; the start-fetch step can
			// later set it to true.
			this.isLocalServer = LocalServers.isLocalServerType(this.bookmark);

			// check Twonky server status
			// make sure, we can directly start fetching content items
			if (TwonkyManager.getInstance().isReady()) {
				// When the stack is ready the fetch starts at once. Otherwise the status listener
				// sends the same message from onRenderingSessionStarted.
				this.uiHandler.sendEmptyMessage(HDLR_CMD_START_FETCHER_QUERY);
			} else {
				Logger.info(TAG, "onActivityCreated, TwonkyManager not ready, register for updates");
				TwonkyManager.registerStatusListener(this.stackStatusListener);
			}
		} else {
			// retry 10 times, then error handling
			if (this.stackRetryCount++ < 10) {
				uiHandler.sendEmptyMessageDelayed(HDLR_CMD_INIT_CONTENT_BROWSING, 1000);
				Logger.info(TAG, "onActivityCreated(), TwonkyManager not yet initialized...");
			} else {
				Logger.error(TAG, "initContentBrowsing, Twonky stack initialization error!!!");
				uiHandler.sendEmptyMessage(HDLR_CMD_HANDLE_FETCHER_ERROR);
			}
		}
	}

	private void handleFetcherError() {
		Logger.verbose(TAG, "handleFetcherError");
		// Once the view is gone, no retry is scheduled.
		if (this.tabHost == null) {
			return;
		}
		// retry at folder fetch error
		if (this.fetchRetryCount++ < 10) {
			Logger.verbose(TAG, "handleFetcherError, retry fetcher query");
			this.uiHandler.sendEmptyMessageDelayed(HDLR_CMD_START_FETCHER_QUERY, 2000);
		} else {
			Logger.verbose(TAG, "handleFetcherError, retry count maxed out, do error handling");
			// The ERROR tag lets a later addTabs pass clear this tab when it is current.
			tabHost.clearAllTabs();
			tabHost.addTab(tabHost.newTabSpec("ERROR").setIndicator(this.getString(R.string.downloading_error_dialog_title)),
					BrowseContentEmptyFragment.class, null);
		}
	}

	/**
	 * Shows the same error tab as the exhausted fetch path, without any retry, and needs the tab
	 * host to exist.
	 */
	private void handleStackError() {
		Logger.warn(TAG, "handleTwonkyStackError");
		tabHost.clearAllTabs();
		tabHost.addTab(tabHost.newTabSpec("ERROR").setIndicator(this.getString(R.string.downloading_error_dialog_title)),
				BrowseContentEmptyFragment.class, null);
	}

	/**
	 * Videos, music and photos get fixed strings and ignore contentTitle. Any other kind,
	 * including DVR and UNKNOWN, gets the download icon and the given title. Returns null when the
	 * layout has no TextView with id tv_tab_btn.
	 */
	private View createTabView(String contentTitle, TabContentType tct) {
		LayoutInflater inflater = this.getLayoutInflater(null);
		View v = inflater.inflate(R.layout.wizard_tab_btn, null);

		View btnView = v.findViewById(R.id.tv_tab_btn);
		if (btnView != null && btnView instanceof TextView) {
			if (tct == TabContentType.VIDEOS) {
				((TextView) btnView).setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.selector_tab_content_browsing_icon_videos, 0, 0);
				((TextView) btnView).setText(R.string.local_server_videos);
			} else if (tct == TabContentType.MUSIC) {
				((TextView) btnView).setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.selector_tab_content_browsing_icon_music, 0, 0);
				((TextView) btnView).setText(R.string.local_server_music);
			} else if (tct == TabContentType.PHOTOS) {
				((TextView) btnView).setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.selector_tab_content_browsing_icon_photos, 0, 0);
				((TextView) btnView).setText(R.string.local_server_photos);
			} else {
				((TextView) btnView).setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.selector_tab_content_browsing_icon_dl, 0, 0);
				((TextView) btnView).setText(contentTitle);
			}
		} else {
			v = null;
		}
		return v;
	}

	/**
	 * Checks three properties in order, and the first match wins. First, HASHCODE containing
	 * video, music, photo or picture, case-insensitive. Second, AV_MEDIACLASS equal to v, m or p.
	 * Third, OBJECTID containing video, music or photo, or equal to the root-joined id for that
	 * kind. Example: HASHCODE MyMusicVideos lowercases to mymusicvideos, and since video is tested
	 * first the result is VIDEOS. Anything else gives UNKNOWN.
	 */
	private TabContentType resolveTabType(ListItem li) {
		TabContentType tct = null;
		if (li == null) {
			tct = TabContentType.UNKNOWN;
		} else {
			String hashcode = li.getProperty(Metadata.HASHCODE);
			if (hashcode != null) {
				String hashcodeToLowercase = hashcode.toLowerCase();
				if (hashcodeToLowercase.contains("video")) {
					return TabContentType.VIDEOS;
				}
				if (hashcodeToLowercase.contains("music")) {
					return TabContentType.MUSIC;
				}
				if (hashcodeToLowercase.contains("photo") || hashcodeToLowercase.contains("picture")) {
					return TabContentType.PHOTOS;
				}
			}
			String mediaClass = li.getProperty(Metadata.AV_MEDIACLASS);
			if (mediaClass != null) {
				if (mediaClass.toLowerCase().equals("v")) {
					return TabContentType.VIDEOS;
				}
				if (mediaClass.toLowerCase().equals("m")) {
					return TabContentType.MUSIC;
				}
				if (mediaClass.toLowerCase().equals("p")) {
					return TabContentType.PHOTOS;
				}
			}
			String musicPID = UpnpUtil.joinIds(PersistantId.ID_ROOT, PersistantId.ID_MUSIC);
			String videoPID = UpnpUtil.joinIds(PersistantId.ID_ROOT, PersistantId.ID_VIDEO);
			String picturesPID = UpnpUtil.joinIds(PersistantId.ID_ROOT, PersistantId.ID_PICTURES);

			String objectid = li.getProperty(Metadata.OBJECTID);
			if (objectid != null) {
				if (objectid.toLowerCase().contains("video") || objectid.equals(videoPID)) {
					return TabContentType.VIDEOS;
				}
				if (objectid.toLowerCase().contains("music") || objectid.equals(musicPID)) {
					return TabContentType.MUSIC;
				}
				if (objectid.toLowerCase().contains("photo") || objectid.equals(picturesPID)) {
					return TabContentType.PHOTOS;
				}
			}
			tct = TabContentType.UNKNOWN;
		}
		return tct;
	}

	/**
	 * Restarts the activity with the same intent plus ForceContentListAtRoot set to true, then
	 * finishes this instance.
	 */
	private void handleContentItemsAtRoot() {
		Logger.warn(TAG, "handleContentItemsAtRoot");
		Intent intent = this.getActivity().getIntent();
		intent.putExtra("ForceContentListAtRoot", true);
		this.getActivity().setIntent(intent);
		startActivity(intent);
		this.getActivity().finish();
	}
}
