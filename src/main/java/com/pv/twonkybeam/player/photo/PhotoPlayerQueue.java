package com.pv.twonkybeam.player.photo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.queue.ItemRemover;
import com.pv.twonkybeam.player.av.queue.PlayerQueueAdapter;
import com.pv.twonkybeam.player.av.queue.adapter.PhotoItemRenderer;

import java.lang.ref.WeakReference;

/**
 * Gallery component which displays the photo player queue and allows the user
 * to navigate through it.
 * 
 */
public class PhotoPlayerQueue extends Gallery {

    /**
     * Log cat tag
     */
    private static final String TAG = PhotoPlayerQueue.class.getSimpleName();

    /**
     * Handler for UI messages
     */
    private MessageHandler handler;

    /**
     * Callback for user interaction
     */
    private QueueCallback callback;

    /**
     * Item selection listener
     */
    private ItemSelectedListener itemSelectedListener;

    /**
     * Default selection mode
     */
    private boolean uiOnlySelection = false;

    /**
     * Constructor
     * 
     * @param context
     *            Activity context
     */
    public PhotoPlayerQueue(Context context) {
        super(context);
    }

    /**
     * Constructor
     * 
     * @param context
     *            Activity context
     * @param attrs
     *            AttributeSet
     */
    public PhotoPlayerQueue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     * 
     * @param context
     *            Activity context
     * @param attrs
     *            AttributeSet
     * @param defStyle
     *            Default style
     */
    public PhotoPlayerQueue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.widget.Gallery#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // At most one touch message is pending, so a burst of touch events yields one onTouched
        // call; before setup there is no handler and touches are not reported. The event still
        // reaches the Gallery.
        if (handler != null && !handler
                   .hasMessages(MessageHandler.PAUSE_MESSAGE_TOUCH)) {
            // Notify the callback about the touch once per pending message.
            handler.sendEmptyMessage(MessageHandler.PAUSE_MESSAGE_TOUCH);
        }


        return super.onTouchEvent(event);
    }

    /**
     * Setup message handling etc
     * 
     * @param player
     *            PlayQueue
     * @param callback
     *            Controller callback
     */
    public void setup(PlayQueue player, QueueCallback callback) {
        if (player != null) {
            // Stored only with a non-null player; processMessage calls it for every message, so it
            // must not be null.
            this.callback = callback;

            // A null player leaves handler and listener unset, so touches and selections are never
            // reported.
            handler = new MessageHandler(this);

            final PlayerQueueAdapter adapter =
                    new PlayerQueueAdapter(getContext(),
                            R.layout.wizard_photo_player_icon,
                            player, new PhotoItemRenderer(getContext()));

            setAdapter(adapter);

            // Selection callbacks are held back while flinging and delivered once the gallery
            // settles.
            setCallbackDuringFling(false);

            itemSelectedListener = new ItemSelectedListener(this);
            setOnItemSelectedListener(itemSelectedListener);
        }
    }

    /**
     * Updates selection in the photo queue.
     * 
     * @param position
     *            Position to select
     * @param uiOnly
     *            True if UI update only. False otherwise.
     */
    public void updateSelection(final int position, boolean uiOnly) {

        Logger.verbose(TAG, "updateSelection() position " + position
                + " only UI flag " + uiOnly);

        // Set before posting; the next onItemSelected reads it and then clears it, whatever its
        // value.
        this.uiOnlySelection = uiOnly;

        // Read now, on the caller's thread, not when the runnable runs.
        final int visibility = getVisibility();

        // Posted to the main looper so this can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "updateSelection, position=" + position);
                setSelection(position);

                // Simulate select event.
                if (visibility == View.GONE
                        && itemSelectedListener != null) {
                    // While GONE the listener is called directly with null parent and view, so it
                    // must not use them.
                    itemSelectedListener.onItemSelected(null,
                            null,
                            position,
                            0L);
                }
            }
        });
    }

    /**
     * Listener on the photo queue.
     * 
     */
    class ItemSelectedListener
            implements
                AdapterView.OnItemSelectedListener {

        WeakReference<PhotoPlayerQueue> queueRef;

        ItemSelectedListener(PhotoPlayerQueue queue) {
            queueRef = new WeakReference<PhotoPlayerQueue>(queue);
        }

        /**
         * Schedules a delayed selection of the item unless the selection was
         * a UI-only update.
         * 
         * @param parent
         *            Adapter view
         * @param view
         *            Selected view
         * @param position
         *            Selected position
         * @param id
         *            Row id
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position,
                long id) {

            Logger.verbose(TAG, "onItemSelected() position " + position
                    + " only UI flag " + uiOnlySelection);

            final PhotoPlayerQueue queue = queueRef.get();
            if (queue != null) {
                // UI-only selections move the gallery without reporting a chosen item.
                if (!uiOnlySelection) {
                    SpinnerAdapter adapter = queue.getAdapter();
                    if (adapter instanceof ItemRemover) {
                        ((ItemRemover) adapter).removeItem(position);
                    }

                    // Send a delayed message to select the item.
                    handler.removeMessages(MessageHandler.PAUSE_MESSAGE_SELECT_ITEM);
                    // Any earlier pending selection was just removed, so only a position kept for
                    // 600 ms after the last change reaches onItemChosen.
                    final Message message =
                            handler.obtainMessage(MessageHandler.PAUSE_MESSAGE_SELECT_ITEM,
                                    position,
                                    0);
                    handler.sendMessageDelayed(message, 600L);
                }

                uiOnlySelection = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Messages handler for photo queue
     * 
     */
    private static class MessageHandler
            extends PausableMessageHandler {
        /**
         * Distinct what codes for the two messages this handler sends to itself.
         */
        static final int PAUSE_MESSAGE_SELECT_ITEM = 13004;

        static final int PAUSE_MESSAGE_TOUCH = 13005;

        protected WeakReference<PhotoPlayerQueue> queueRef;

        MessageHandler(PhotoPlayerQueue queue) {
            queueRef = new WeakReference<PhotoPlayerQueue>(queue);
        }

        /**
         * Forwards touch and item selection messages to the queue callback.
         * 
         * @param msg
         *            Message to process
         */
        @Override
        protected final void processMessage(Message msg) {
            // Messages arriving after the gallery is gone are dropped.
            final PhotoPlayerQueue queue = queueRef.get();
            if (queue != null) {
                switch (msg.what) {
                    case PAUSE_MESSAGE_TOUCH:
                        Logger.verbose(TAG, "PAUSE_MESSAGE_TOUCH ");
                        queue.callback.onTouched();
                    break;

                    case PAUSE_MESSAGE_SELECT_ITEM:
                        // arg1 carries the position; the item is looked up when the message runs,
                        // and a null item is skipped.
                        final BeamInfo beamInfo =
                                (BeamInfo) queue
                                        .getItemAtPosition(msg.arg1);
                        if (beamInfo != null) {
                            Logger.verbose(TAG, "PAUSE_MESSAGE_SELECT_ITEM "
                                    + beamInfo.getTitle());
                            queue.callback.onItemChosen(beamInfo);
                        }
                    break;

                    default:
                    break;
                }
            }
        }

        @Override
        protected boolean shouldQueue(Message msg) {
            // No need to queue messages for this handler.
            return false;
        }
    }

    /**
     * Interface for photo queue callback functions
     * 
     */
    public interface QueueCallback {

        /**
         * Handles user touch on the photo queue item.
         */
        void onTouched();

        /**
         * Handles user selection of the photo queue item.
         * 
         * @param beamInfo
         *            BeamInfo of the photo file to be played.
         */
        void onItemChosen(BeamInfo beamInfo);
    }
}
