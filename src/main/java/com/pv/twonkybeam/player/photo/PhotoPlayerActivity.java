/*
 * The photo player screen. onCreate builds the layout, wires the gallery to the play queue with
 * this activity as its callback, adds the controls fragment once and registers for app exit.
 * onResume starts state updates, shows the current photo and may send the first "play". onPause
 * stops the updates. Control clicks and gallery choices become play control messages. Play state,
 * item and renderer callbacks then update the paused flag, the image, the title bar and the
 * gallery selection.
 */
package com.pv.twonkybeam.player.photo;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.BasePlayerActivity;
import com.pv.twonkybeam.player.av.renderer.RendererListFragment;

/**
 * The photo player: shows the queue's current photo, the photo queue gallery and the photo
 * controls, and sends the controls' commands to the playback manager, which beams the photos to
 * the chosen renderer (or shows them through the local photo renderer).
 */
public class PhotoPlayerActivity extends BasePlayerActivity implements PhotoPlayerQueue.QueueCallback {
    private static final String TAG = PhotoPlayerActivity.class.getSimpleName();
    private static final String CONTROLS_TAG = "photoControls";

    /** True while the slide show is paused; the image view pans on keys only then. */
    public boolean paused = true;

    private ImageView imageView;
    private PhotoPlayerQueue queueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_photo_player);
        setDerivedIntentFilter(new IntentFilter("tm_handler_action"));

        imageView = (ImageView) findViewById(R.id.iv_wizard_photo_player_image);
        queueView = (PhotoPlayerQueue) findViewById(R.id.gl_wizard_photo_player_queue);
        // A layout without the gallery leaves queueView null, which is why every use checks it.
        if (queueView != null) {
            queueView.setup(getPlayQueue(), this);
        }

        // After the activity is recreated, the fragment manager restores the controls fragment
        // under its tag. Adding it only when it is missing avoids a second copy.
        if (getSupportFragmentManager().findFragmentByTag(CONTROLS_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.wizard_photo_player_controls_container, new PhotoPlayerControlsFragment(), CONTROLS_TAG)
                .commit();
        }
        ((TwonkyBeamApplication) getApplication()).registerAppExitListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with stopStateUpdates in onPause, so state updates run only while the
        // screen is in the foreground.
        startStateUpdates(0);
        // The play queue may be null, in which case nothing is shown here.
        BeamInfo item = getPlayQueue() != null ? getPlayQueue().getCurrentItem() : null;
        if (item != null) {
            onActiveItemChanged(item);
        }
        // A remote renderer starts the slide show at once; the local one shows the photo here.
        if (PlaybackStartUpMode.IMMEDIATE.equals(startupInfo.startupMode)) {
            // The mode is reset before sending, so a later resume does not send "play" again.
            startupInfo.startupMode = PlaybackStartUpMode.NONE;
            sendPlayControlMessage("play");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopStateUpdates();
    }

    @Override
    protected void onDestroy() {
        ((TwonkyBeamApplication) getApplication()).unregisterAppExitListener(this);
        super.onDestroy();
    }

    /** Click handler of the photo controls' buttons. */
    public void photoPlayerControlsOnClick(View v) {
        // The fragment is looked up by tag on each click instead of being held, so a recreated
        // fragment is still found.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTROLS_TAG);
        if (!(fragment instanceof PhotoPlayerControlsFragment)) {
            return;
        }
        // onControlClick returns a code: 1 to 4 send play, pause, previous and next, 11 opens the
        // renderer list, 12 goes fullscreen, and 13 stops and closes. Any other code is ignored.
        switch (((PhotoPlayerControlsFragment) fragment).onControlClick(v)) {
        case 1:
            sendPlayControlMessage("play");
            break;
        case 2:
            sendPlayControlMessage("pause");
            break;
        case 3:
            sendPlayControlMessage("prev");
            break;
        case 4:
            sendPlayControlMessage("next");
            break;
        case 11:
            showRendererSelection();
            break;
        case 12:
            // The fullscreen state depends on the current orientation.
            setDisplayState(getFullscreenState(orientation));
            break;
        case 13:
            sendPlayControlMessage("stop");
            // Stop is sent before finish(), so the command goes out while the activity still
            // exists.
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onTouched() {
        // A touch brings the controls back only from fullscreen. In any other display state it
        // does nothing.
        if (displayState == getFullscreenState(orientation)) {
            setDisplayState(getControlsState(orientation));
        }
    }

    @Override
    public void onItemChosen(BeamInfo beamInfo) {
        // The chosen item travels under the "beam info" key with the play command.
        sendPlayControlMessage("play", "beam info", beamInfo);
    }

    @Override
    public PlayerStartupInfo getStartupInfo() {
        return startupInfo;
    }

    @Override
    public void updateControls(boolean visible) {
        View controls = findViewById(R.id.wizard_photo_player_controls_container);
        if (controls != null) {
            // GONE, rather than INVISIBLE, frees the controls' space in the layout.
            controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updatePlayState(boolean active) {
        // paused is kept as the inverse of the renderer's active state.
        paused = !active;
    }

    @Override
    protected void onActiveItemChanged(BeamInfo item) {
        if (item == null) {
            return;
        }
        updateTitleBar();
        // a server's item is shown from its resource; a page's photo from its url
        String source = TextUtils.isEmpty(item.getResourceUri()) ? item.getUrl() : item.getResourceUri();
        // Nothing is loaded when the item has neither a resource URI nor a URL.
        if (imageView != null && !TextUtils.isEmpty(source)) {
            TwonkyBeamApplication.picasso.load(source).into(imageView);
        }
        // The current index can be null, in which case the gallery selection is left unchanged.
        if (queueView != null && getPlayQueue().getCurrentIndex() != null) {
            queueView.updateSelection(getPlayQueue().getCurrentIndex(), true);
        }
    }

    @Override
    protected void onRendererStateChanged(Bundle bundle) {
        updateTitleBar();
    }

    @Override
    protected void onQueueCompleted() {
        // When the queue runs out, the show counts as paused, so key panning works again.
        paused = true;
    }

    @Override
    protected void onPlayStateChanged(Bundle bundle) {
        if (bundle != null && bundle.containsKey("status")) {
            // Only a status equal to "playing", ignoring case, counts as active. Any other value,
            // including a null status (which String.valueOf turns into "null"), marks the show
            // paused.
            updatePlayState("playing".equalsIgnoreCase(String.valueOf(bundle.get("status"))));
        }
    }

    @Override
    public boolean useFullWidthLayout() {
        return false;
    }

    @Override
    protected ViewGroup.LayoutParams createLandscapeLayoutParams() {
        // In landscape the controls take the full height at the right edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return params;
    }

    @Override
    protected ViewGroup.LayoutParams createPortraitLayoutParams() {
        // In portrait the controls take the full width at the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }

    @Override
    protected void applyRenderer(int mode, RendererInfo renderer, Boolean autoPlay) {
        // A null renderer keeps the one already in the startup info.
        if (renderer != null) {
            startupInfo.renderer = renderer;
        }
        // The null check comes before unboxing, and both null and false mean no automatic play.
        if (autoPlay != null && autoPlay) {
            sendPlayControlMessage("play");
        }
    }

    /** The renderer list was closed: the photo controls show again. */
    @Override
    public void release() {
        updateControls(true);
    }

    @Override
    protected int getRendererListContainerId() {
        return R.id.wizard_photo_player_renderer_selection_fragment;
    }

    @Override
    protected RendererListFragment getRendererListFragment() {
        // Returns null when no fragment is tagged "rlf" or the tagged one is of another type.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("rlf");
        return fragment instanceof RendererListFragment ? (RendererListFragment) fragment : null;
    }

    @Override
    protected void onDerivedIntent(Intent intent) {
        // Of the derived intents, only the close-completed extra acts, by finishing the player.
        // All other extras are ignored.
        if ("tm_on_close_completed".equals(intent.getStringExtra("tm_handler_extra"))) {
            finish();
        }
    }
}
