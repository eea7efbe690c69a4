package com.pv.twonkybeam.channel;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;

import java.util.List;

/**
 * BrowserHome channel buttons grid adapter.
 */
public class ChannelAdapter extends BaseAdapter implements ChannelManager.ChannelListener {

    private static final String logTag = ChannelAdapter.class.getSimpleName();

    private final Activity activity;
    private final ChannelManager manager;

    private List<ChannelManager.ChannelDefinition> channels;

    /**
     * Passed along with each thumbnail request. Only onSuccess() acts: it hides the view given here, the
     * channel name label. With the no-argument constructor the view stays null and onSuccess() does
     * nothing.
     */
    static class ChannelImageCallback implements com.squareup.picasso.Callback {
        private View view = null;
        private ChannelImageCallback() { }
        ChannelImageCallback(final View view) {
            this.view = view;
        }
        @Override
        public void onError() {
            // Do nothing.
        }
        @Override
        public void onSuccess() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public ChannelAdapter(Activity parent) {
        super();
        this.activity = parent;
        this.manager = ChannelManager.getInstance(parent.getApplicationContext());
        manager.addListener(this);
        // A manager that has not loaded, or loaded no channels, is asked to load again. Until
        // onChannelsReady supplies a list, channels stays null and the grid shows no tiles.
        if (!manager.isLoaded() || manager.getChannels().isEmpty()) {
            manager.reload();
        }
        else {
            // This adapter then holds the manager's own list, not a copy, so later parses show
            // through here.
            setChannels(manager.getChannels());
        }
    }

    public List<ChannelManager.ChannelDefinition> getChannels() {
        return channels;
    }

    public void setChannels(List<ChannelManager.ChannelDefinition> channels) {
        this.channels = channels;
    }

    @Override
    public int getCount() {
        Logger.verbose(logTag, "getCount()");
        if (channels != null) {
            return channels.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        Logger.verbose(logTag, "getItem()");
        // A position past the end returns null instead of throwing.
        if (channels != null && position < channels.size()) {
            return channels.get(position);
        }
        else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        Logger.verbose(logTag, "getItemId()");
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.verbose(logTag, "getView() position: " + position);
        View view;
        if (convertView == null) {
            view = (View)activity.getLayoutInflater().inflate(R.layout.channel_grid_btn, parent, false);
        }
        else {
            view = convertView;
        }
        // Without data for this position the view is returned unbound: a fresh inflation, or a
        // recycled view as it was.
        if (channels == null || position >= channels.size()) {
            return view;
        }

        ChannelManager.ChannelDefinition channel = channels.get(position);
        if (channel == null) {
            return view;
        }

        TextView channelNameTxt = (TextView)view.findViewById(R.id.channel_grid_tv);
        // The label is shown again and always takes this channel's name, which may be empty.
        if (channelNameTxt != null) {
            channelNameTxt.setVisibility(View.VISIBLE);
            channelNameTxt.setText(channel.name);
        }
        ImageView channelImg = (ImageView)view.findViewById(R.id.channel_grid_btn);
        String channelThumbnailUrl = channels.get(position).thumbnailUrl;

        // No thumbnail URL means no image request: any pending one is cancelled and the default shown.
        if (!TextUtils.isEmpty(channelThumbnailUrl)) {
            TwonkyBeamApplication.picasso.load(channelThumbnailUrl).centerCrop()
                    .placeholder(R.drawable.icon_browser_channel_default)
                    .resizeDimen(R.dimen.browser_home_channels_tile_width, R.dimen.browser_home_channels_tile_height)
                    .into(channelImg, new ChannelImageCallback(channelNameTxt));
        }
        else {
            TwonkyBeamApplication.picasso.cancelRequest(channelImg);
            channelImg.setImageResource(R.drawable.icon_browser_channel_default);
        }
        return view;
    }

    @Override
    public void onChannelsReady(boolean hasChannels) {
        // Only a non-empty result replaces the list, so a failed load keeps whatever was already
        // set. Called on the loader thread: the grid is told on the UI thread.
        if (hasChannels && manager.getChannels().size() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setChannels(manager.getChannels());
                    notifyDataSetChanged();
                }
            });
        }
    }

}
