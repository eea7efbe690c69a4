/*
 * Builds a FragmentTabHost with two tabs: a now-playing details fragment and a queue list
 * fragment. The now-playing fragment is the music or video variant, chosen from the startup item
 * type of the hosting activity. setState decides which tab headers are visible and which tab is
 * current. Refresh requests go through a Handler as message codes 12000 and 12001. The handler
 * calls the matching do-update method and re-posts the message after one second while that method
 * returns false and the fragment is still added. onDetach drops all pending messages.
 */
package com.pv.twonkybeam.player.av;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pv.twonkybeam.EmptyTabContentFactory;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.BasePlayerActivity;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.nowplaying.NowPlayingDetailsFragment;
import com.pv.twonkybeam.player.av.nowplaying.NowPlayingMusicDetailsFragment;
import com.pv.twonkybeam.player.av.nowplaying.NowPlayingVideoDetailsFragment;
import com.pv.twonkybeam.player.av.queue.PlayerListFragment;
import com.pv.twonkybeam.player.av.queue.PlayerQueueListFragment;
import com.pv.twonkysdk.Enums;

import java.lang.ref.WeakReference;

public class AVTabHostFragment extends Fragment {
    /**
     * The tab spec tags double as the child fragment tags, because FragmentTabHost adds each tab's
     * fragment under its spec tag. The do-update methods rely on this to find the fragments with
     * findFragmentByTag.
     */
    private static final String nowPlayingTag = AVTabHostFragment.class.getName() + ".nowPlaying";
    private static final String queueTag = AVTabHostFragment.class.getName() + ".queue";
    private static final String tag = AVTabHostFragment.class.getSimpleName();
    /**
     * Carries the refresh and retry messages; created once per fragment instance in the
     * constructor.
     */
    private TabHostHandler handler;
    /**
     * Handed to the now-playing fragment as its queue master on every refresh; stays null until
     * setListener is called.
     */
    private PlayQueue listener;
    private FragmentTabHost tabHost;
    /**
     * Read by doUpdateQueueFragment: only in DEFAULT does a queue longer than one item make the
     * queue tab visible again.
     */
    private TabHostState tabHostState;

    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep it
     * reachable. Once it is collected, handleMessage ignores every message.
     */
    static class TabHostHandler extends Handler {
        private final WeakReference<AVTabHostFragment> fragmentRef;

        TabHostHandler(AVTabHostFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AVTabHostFragment fragment = (AVTabHostFragment) this.fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 12000:
                        // Retries once a second while the refresh returns false and isAdded() holds.
                        // removeMessages first keeps at most one retry pending.
                        if (!fragment.doUpdateNowPlayingFragment() && fragment.isAdded()) {
                            removeMessages(12000);
                            sendMessageDelayed(obtainMessage(12000), 1000);
                            return;
                        }
                        return;
                    // Same retry rule as the now-playing case, applied to the queue fragment under
                    // its own message code.
                    case 12001:
                        if (!fragment.doUpdateQueueFragment() && fragment.isAdded()) {
                            removeMessages(12001);
                            sendMessageDelayed(obtainMessage(12001), 1000);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public enum TabHostState {
        DEFAULT,
        PLAYER_QUEUE
    }

    /**
     * State starts as DEFAULT, so the first queue update may show the queue tab when the queue has
     * more than one item.
     */
    public AVTabHostFragment() {
        this.handler = new TabHostHandler(this);
        this.tabHostState = TabHostState.DEFAULT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(tag, "onCreate, savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.info(tag, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(tag, "onCreateView, savedInstanceState=" + savedInstanceState);
        // The tab host is built in code and returned as the whole view. Its fragments live in the
        // child fragment manager and use R.id.tabhost as their container id.
        this.tabHost = new FragmentTabHost(getActivity());
        this.tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabhost);
        this.tabHost.getTabWidget().setDividerDrawable(null);
        boolean isAudio = false;
        // isAudio is true only when the activity is an AVPlayerActivity whose startup item type is
        // AUDIO. A missing or other activity falls back to the video fragments.
        BasePlayerActivity activity = getPlayerActivity();
        if (activity != null && activity.getStartupInfo().playItemType == Enums.ObjectType.AUDIO) {
            isAudio = true;
        }
        PlayerListFragment.PlayerListFragmentType playerListFragmentType = isAudio
                ? PlayerListFragment.PlayerListFragmentType.MUSIC
                : PlayerListFragment.PlayerListFragmentType.VIDEO;
        TabHost.TabSpec nowPlayingTab = this.tabHost.newTabSpec(nowPlayingTag);
        // Both tab headers inflate the same wizard_player_tab layout; only the text set on its
        // button view differs.
        View playerTab = getActivity().getLayoutInflater().inflate(R.layout.wizard_player_tab, null);
        ((TextView) playerTab.findViewById(R.id.beam_playlist_now_playing_btn)).setText(R.string.player_tab_now_playing_title);
        nowPlayingTab.setIndicator(playerTab);
        nowPlayingTab.setContent(new EmptyTabContentFactory(getActivity().getBaseContext()));
        if (isAudio) {
            this.tabHost.addTab(nowPlayingTab, NowPlayingMusicDetailsFragment.class, null);
        } else {
            this.tabHost.addTab(nowPlayingTab, NowPlayingVideoDetailsFragment.class, null);
        }
        TabHost.TabSpec queueTab = this.tabHost.newTabSpec(queueTag);
        playerTab = getActivity().getLayoutInflater().inflate(R.layout.wizard_player_tab, null);
        ((TextView) playerTab.findViewById(R.id.beam_playlist_now_playing_btn)).setText(R.string.player_tab_playlist_title);
        queueTab.setIndicator(playerTab);
        queueTab.setContent(new EmptyTabContentFactory(getActivity().getBaseContext()));
        Bundle layoutBundle = new Bundle();
        // The list type travels as its enum ordinal under TYPE_KEY, so reordering
        // PlayerListFragmentType changes the value the queue fragment receives.
        layoutBundle.putInt(PlayerListFragment.TYPE_KEY, playerListFragmentType.ordinal());
        this.tabHost.addTab(queueTab, PlayerQueueListFragment.class, layoutBundle);
        return this.tabHost;
    }

    @Override
    public void onDestroyView() {
        Logger.info(tag, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.info(tag, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Logger.info(tag, "onDetach");
        // Removes every pending refresh or retry message, so no do-update call runs on a detached
        // fragment.
        this.handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    public void showPlayerQueue() {
        setState(TabHostState.PLAYER_QUEUE);
    }

    /**
     * DEFAULT shows the now-playing header and shows the queue header only for a queue count above
     * 1, then selects tab 0. For example, a count of 1 hides the queue header. PLAYER_QUEUE makes
     * both headers visible and selects tab 1. The state is stored before the views change, so
     * later queue updates see the new value.
     */
    protected void setState(TabHostState newState) {
        View nowPlayingTab;
        View playerQueueTab;
        Logger.info(tag, "setState, newState=" + newState);
        this.tabHostState = newState;
        if (newState == TabHostState.DEFAULT) {
            nowPlayingTab = this.tabHost.getTabWidget().getChildTabViewAt(0);
            if (nowPlayingTab != null) {
                Logger.info(tag, "setState, set NowPlaying tab visible");
                nowPlayingTab.setVisibility(View.VISIBLE);
            }
            playerQueueTab = this.tabHost.getTabWidget().getChildTabViewAt(1);
            if (playerQueueTab != null) {
                if (getPlayerActivity().getPlayQueue().getCount() > 1) {
                    Logger.info(tag, "setState, set Queue tab visible");
                    playerQueueTab.setVisibility(View.VISIBLE);
                } else {
                    Logger.info(tag, "setState, set Queue tab gone");
                    playerQueueTab.setVisibility(View.GONE);
                }
            }
            this.tabHost.setCurrentTab(0);
        } else if (newState == TabHostState.PLAYER_QUEUE) {
            nowPlayingTab = this.tabHost.getTabWidget().getChildTabViewAt(0);
            if (nowPlayingTab != null) {
                Logger.info(tag, "setState, set NowPlaying tab gone");
                nowPlayingTab.setVisibility(View.VISIBLE);
            }
            playerQueueTab = this.tabHost.getTabWidget().getChildTabViewAt(1);
            if (playerQueueTab != null) {
                Logger.info(tag, "setState, set Queue tab gone");
                playerQueueTab.setVisibility(View.VISIBLE);
            }
            this.tabHost.setCurrentTab(1);
        }
    }

    /**
     * The refresh runs later from the handler rather than in this call. A false result from
     * doUpdateNowPlayingFragment triggers a retry each second.
     */
    protected void updateNowPlayingFragment() {
        Logger.verbose(tag, "updateNowPlayingFragment");
        this.handler.sendEmptyMessage(12000);
    }

    /**
     * Returns true only when the now-playing fragment exists and its refreshDetails reports
     * success. The queue master is set again before every refresh attempt.
     */
    protected boolean doUpdateNowPlayingFragment() {
        Logger.verbose(tag, "doUpdateNowPlayingFragment");
        NowPlayingDetailsFragment fragment = (NowPlayingDetailsFragment) getChildFragmentManager().findFragmentByTag(nowPlayingTag);
        boolean updated = false;
        if (fragment != null) {
            Logger.verbose(tag, "doUpdateNowPlayingFragment, update");
            fragment.setQueueMaster(getListener());
            updated = fragment.refreshDetails();
        }
        return updated;
    }

    /**
     * Posts code 12001; the handler keeps retrying each second until doUpdateQueueFragment returns
     * true or the fragment is no longer added.
     */
    protected void updateQueueFragment() {
        Logger.verbose(tag, "updateQueueFragment");
        this.handler.sendEmptyMessage(12001);
    }

    /**
     * The header's visibility is adjusted on every call, even when the method returns false. With
     * no player activity or no queue the count stays 0, so the header is hidden. For example, a
     * count of 3 in DEFAULT makes it visible, while in PLAYER_QUEUE a count above 1 leaves it as
     * it is.
     */
    protected boolean doUpdateQueueFragment() {
        Logger.verbose(tag, "doUpdateQueueFragment");
        FragmentManager fragmentManager = getChildFragmentManager();
        View queueTabView = this.tabHost.getTabWidget().getChildTabViewAt(1);
        int listCount = 0;
        BasePlayerActivity activity = getPlayerActivity();
        if (activity != null) {
            PlayQueue playQueue = activity.getPlayQueue();
            if (playQueue != null) {
                listCount = playQueue.getCount();
            }
        }
        if (listCount <= 1) {
            if (queueTabView != null) {
                queueTabView.setVisibility(View.GONE);
            }
        } else if (this.tabHostState.equals(TabHostState.DEFAULT) && queueTabView != null) {
            queueTabView.setVisibility(View.VISIBLE);
        }
        PlayerListFragment fragment = (PlayerListFragment) fragmentManager.findFragmentByTag(queueTag);
        boolean updated = false;
        // Reports true only when the queue fragment exists and isVisible() holds. Otherwise the handler
        // retries.
        if (fragment != null && fragment.isVisible()) {
            Logger.verbose(tag, "doUpdateQueueFragment, update");
            fragment.selectCurrentItem(true);
            updated = true;
        }
        return updated;
    }

    /**
     * Returns null unless the current activity is an AVPlayerActivity; callers that null-check it
     * fall back to defaults.
     */
    private BasePlayerActivity getPlayerActivity() {
        if (getActivity() == null || !(getActivity() instanceof AVPlayerActivity)) {
            return null;
        }
        return (BasePlayerActivity) getActivity();
    }

    /**
     * Replaces any earlier listener; the new one reaches the now-playing fragment on the next
     * refresh.
     */
    public void setListener(PlayQueue listener) {
        this.listener = listener;
    }

    protected PlayQueue getListener() {
        return this.listener;
    }
}
