/*
 * Moves a renderer queue on to the next or previous track when playback stalls, fails or runs past
 * its end, by combining renderer callbacks with timed events from a MiniPlayerHelper. Callbacks
 * from the queue arrive in onCallback and update the shared paused, lastPosition, stoppedCount and
 * playDir state. Play-state reports then arm a validation timeout in the helper: at the expected
 * end of the current track, after repeated stopped reports, or after an error. When that timeout
 * fires, the helper calls onEvent, which steps the queue unless playback is paused. Progress ticks
 * from the helper request a fresh play state, which keeps the polling loop going. The queue comes
 * from setRendererQueue, and onEvent and the track methods use it without a null check.
 */
package com.pv.rendererqueue;

import com.pv.twonkysdk.Enums;
import com.pv.utils.Logger;
import com.pv.utils.TimeUtils;

public class MiniPlayer implements MiniPlayerHelper.MiniPlayerListener, RendererQueue.CallbackListener
{
    /**
     * Limit on stopped play-state reports received while playback is expected and before any
     * position has been seen; reaching it arms a 3-second validation that advances the queue.
     */
    private static int maxValidationRetries = 30;

    private RendererQueue rendererQueue = null;

    /**
     * Set by handlePause and cleared by any playing, stop or queue-play handling. While it is
     * true, validation timeouts do not change the track and position reports do not arm the
     * end-of-track validation.
     */
    private boolean paused = false;

    /**
     * Owns the timer thread; this object subscribes to it in the constructor.
     */
    private MiniPlayerHelper helper;

    /**
     * Direction used when a validation timeout fires. It becomes reverse only when an error
     * arrives right after the queue stepped back one track, and handlePlaying resets it to
     * forward.
     */
    private PlayDir playDir = PlayDir.ePlayForward;
    /**
     * Last index announced through notifyTrackChange or eTrackChange, or -1 before any. It is
     * compared with the queue's own index to detect a backward step.
     */
    private int currentIndex = -1;
    /**
     * Last parsed position from a playing report. A value of -1 means no position since the last
     * stop or track start, so a stopped report then counts as a failed start rather than a real
     * stop.
     */
    private int lastPosition = -1;

    /**
     * Duration and time left, taken from the latest playing report that arrived while not paused.
     */
    private int totalDuration = -1;
    private int remainingSeconds = -1;
    /**
     * Starts at -1, so the first stopped report makes it 0 and the 31st makes it 30, which reaches
     * maxValidationRetries.
     */
    private int stoppedCount = -1;

    private enum PlayDir
    {
        ePlayForward,
        ePlayReverse
    }

    private enum PlayButtonState
    {
        ePlayStateUndefined,
        ePlayStateHidden,
        ePlayStatePlaying,
        ePlayStateStopped
    }

    PlayButtonState playButtonState = PlayButtonState.ePlayStateUndefined;

	/**
	 * The helper holds this listener only by weak reference, so something else must keep this
	 * MiniPlayer reachable for it to keep receiving events.
	 */
	public MiniPlayer()
    {
        helper = new MiniPlayerHelper();
        helper.addListener(this);
	}

    /**
     * Runs at garbage collection: drops any armed timeout and unsubscribes from the helper.
     */
    @Override
    protected void finalize()
    {
        this.cancelValidation();

        helper.removeListener(this);
    }

    /**
     * Drops any armed validation timeout, so no automatic track change fires.
     */
    public void cancelValidation()
    {
        if (helper != null)
            helper.cancelValidation();
    }

    /**
     * onCallback ignores every event while no queue is set.
     */
    public void setRendererQueue(RendererQueue rendererQueue)
    {
        this.rendererQueue = rendererQueue;

        Logger.debug("MiniPlayerController", "setRendererQueue: " + this.rendererQueue);
    }

    public int getCurrentIndex() { return this.currentIndex; }

    /**
     * Example: at queue index 0 the target is -1, which fails the bound, so nothing plays.
     */
    public void previousTrack()
    {
        int index = this.rendererQueue.getCurrentIndex() - 1;
        int count = this.rendererQueue.getItemCount();
        if (index >= 0 && index < count)
        {
            this.rendererQueue.playIndex(index);
        }
    }

    //
    // Derived classes may override for custom handling
    public void nextTrack()
    {
        // Example: with 5 items at index 4 the target is 5, which fails the bound, so the queue
        // does not wrap to the start.
        int index = this.rendererQueue.getCurrentIndex() + 1;
        int count = this.rendererQueue.getItemCount();
        if (index >= 0 && index < count)
        {
            this.rendererQueue.playIndex(index);
        }
    }

    /**
     * Timed events run on the helper's looper thread; eTrackChange from notifyTrackChange runs on
     * the caller's thread.
     */
    @Override
    public void onEvent(MiniPlayerHelper.MiniPlayerEvent event)
    {
        switch (event.type)
        {
            case eValidationTimeOut:
            {
                // A timeout that fires while paused is ignored, so a paused track is never
                // skipped.
                if (!this.paused)
                {
                    // play validation failed!
                    Logger.error("MiniPlayerController", "MiniPlayer - Play validation failed.  Starting next track.");
                    if (PlayDir.ePlayForward == playDir)
                    {
                        nextTrack();
                    }
                    else if (PlayDir.ePlayReverse == playDir)
                    {
                        previousTrack();
                    }
                    else
                    {
                        // Default to next track
                        nextTrack();
                    }
                }
            }
            break;

            case ePlayBackProgress:
            {
                // The helper posts one tick per startMonitor call. The loop continues because the
                // playing branch of CALLBACK_PLAYSTATE calls startMonitor again.
                rendererQueue.requestPlayState();
            }
            break;

            case eTrackChange:
            {
                this.currentIndex = event.value;

                // An empty queue gets no progress polling.
                if (rendererQueue.getQueueItems().size() > 0)
                    startMonitor();

                rendererQueue.requestPlayState();
            }
            break;
        }
    }

    //
    // Notifies that a new track has been started
    //
    public void notifyTrackChange(int index, boolean skip)
    {
        // Broadcasting through the helper is synchronous, so onEvent records the index, starts
        // monitoring and requests a play state before this returns.
        currentIndex = index;

        MiniPlayerHelper.MiniPlayerEvent event = new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.eTrackChange, currentIndex);
        helper.notifyListeners(event);
    }

    /**
     * Calling this again only re-arms the one pending tick, because scheduleProgress removes the
     * earlier one first.
     */
    public void startMonitor()
    {
        // Don't configure monitor for slide show
        if (rendererQueue.getQueueType() != Enums.QueueType.PHOTOS)
        {
            if (!rendererQueue.isSuspended()){
                Logger.debug("MiniPlayerController", "StartMonitor");
                helper.startMonitor();
            }
        }
    }

    public void stopMonitor()
    {
        Logger.debug("MiniPlayerController", "StopMonitor");
        helper.stopMonitor();
    }

    /**
     * Dispatches on the callback type: renderer status, queue play, play-state report or error.
     */
    @Override
    public void onCallback(RendererQueue.CallbackEvent event)
    {
        Logger.debug("MiniPlayerController", "onCallback");

        if (event == null || rendererQueue == null)
        {
            return;
        }

        if (event.type == RendererQueue.RendererCallbackType.CALLBACK_RENDERER)
        {
            RendererQueue.RendererPlayState state = event.status.state;
            Logger.debug("MiniPlayerController", "CALLBACK_RENDERER RendererPlayState = " + state);
            switch (state)
            {
                case RENDERER_PLAYING:
                {
                    // The pending seek is applied only when the status metadata matches the
                    // pattern "DmrChangedState" as a whole string, per String.matches.
                    if((rendererQueue != null && rendererQueue.getPendingSeek() > 0 || this.rendererQueue.getPendingSeekTime() != null) && event.status.metadata.matches("DmrChangedState"))
                    {
                        this.rendererQueue.applyPendingSeek();
                    }
                    this.paused = false;
                    this.startMonitor();
                }
                break;

                case RENDERER_PAUSED_PLAYBACK:
                {
                    handlePause();
                }
                break;

                case RENDERER_STOPPED:
                {
                    handleStop();
                }
                break;
            }
        }
        else if (event.type == RendererQueue.RendererCallbackType.CALLBACK_QUEUE)
        {
            // A queue that reports playing goes through handlePlaying, which resets per-track
            // state and announces the queue's index.
            RendererQueue.RendererPlayState state = event.queueEvent.state;
            Logger.debug("MiniPlayerController", "CALLBACK_QUEUE RendererPlayState = " + state);

            switch (state)
            {
                case RENDERER_PLAYING:
                {
                    handlePlaying(event.queueEvent.playIndex);
                }
                break;

                case RENDERER_PAUSED_PLAYBACK:
                {
                    handlePause();
                }
                break;
            }
        }
        else if (event.type == RendererQueue.RendererCallbackType.CALLBACK_PLAYSTATE)
        {
            RendererQueue.PlayStateInfo playInfo = event.playState;

            if(playInfo != null){
                RendererQueue.RendererPlayState state = playInfo.state;
                if (state == RendererQueue.RendererPlayState.RENDERER_PLAYING)
                {
                    // Any playing report clears the count of consecutive stopped reports.
                    stoppedCount = -1;
                    // Photo queues return here, so slide shows never arm a validation or restart
                    // polling.
                    if (rendererQueue == null || rendererQueue.getQueueType() == Enums.QueueType.PHOTOS)
                        return;
                    Logger.debug("MiniPlayerController", "CALLBACK_PLAYSTATE PLAYING Pos = " + lastPosition);
                    startMonitor();

                    if (!paused)
                    {
                        // Only update metadata if playing not paused
                        int queueSize = this.rendererQueue.getQueueItems().size();
                        int currentIndex = getCurrentIndex();

                        String durationStr = playInfo.duration;
                        int position = TimeUtils.parseDuration(playInfo.position);
                        int duration = TimeUtils.parseDuration(durationStr);
                        int remainingSeconds = duration - position;

                        totalDuration = duration;
                        this.remainingSeconds = remainingSeconds;

                        // A pending seek takes precedence; that report arms no end-of-track timer.
                        if(this.rendererQueue.getPendingSeek() > 0 || rendererQueue.getPendingSeekTime() != null)
                        {
                            this.rendererQueue.applyPendingSeek();
                        }
                        else
                        {
                            // A timer is armed only when a later track exists. Example: with a
                            // queue of 3 and currentIndex 2, nothing is armed.
                            if (duration > 0 && queueSize > 0 && currentIndex < queueSize - 1)
                            {
                                // A report with an unchanged position leaves the timer armed
                                // earlier as it is.
                                if (position != lastPosition)
                                {
                                    // check to see if we need to start the next track
                                    int schedule = (remainingSeconds) * 1000 + helper.validationDelayMs;

                                    // Example: at position 200 of 230, remaining is 30 and the
                                    // schedule is 30*1000+30000 = 60000 ms. Each new position
                                    // re-arms the timer, and handlePlaying cancels it when the
                                    // next track starts. The value is negative only when the
                                    // position exceeds the duration by more than 30.
                                    if (schedule > 0)
                                    {
                                        Logger.debug("MiniPlayerController", "Next track to start in " + remainingSeconds + " seconds.");
                                        helper.scheduleValidation(true, schedule);
                                    }
                                }
                            }
                        }
                        // Recorded even when a seek was applied, so the next report compares
                        // against this position.
                        lastPosition = position;
                    }
                }
                else if (state == RendererQueue.RendererPlayState.RENDERER_STOPPED)
                {
                    Logger.debug("MiniPlayerController", "CALLBACK_PLAYSTATE RENDERER_STOPPED");
                    if (rendererQueue == null || rendererQueue.getQueueType() == Enums.QueueType.PHOTOS)
                        return;
                    // A stop that follows a seen position is a real stop.
                    if (lastPosition >= 0)
                    {
                        handleStop();
                    }
                    else
                    {
                        // No position has been seen since the last stop or track start. MiniPlayer
                        // arms every validation with expectPlaying set to true, so this holds
                        // after any arm.
                        if (helper.expectedPlayState) // If we're expecting playback
                        {
                            if (rendererQueue == null || rendererQueue.getQueueType() == Enums.QueueType.PHOTOS)
                                return;
                            stoppedCount++;
                            if (stoppedCount >= maxValidationRetries)
                            {
                                stoppedCount = -1;
                                // Advance only if a later track exists; on the last track the
                                // count simply resets.
                                if (rendererQueue.getCurrentIndex() < rendererQueue.getQueueItems().size() - 1)
                                {
                                    Logger.error("MiniPlayerController", "PostVerifyPlayState start next clip STOPPED STATE");
                                    // Start the next clip once validation times out
                                    helper.scheduleValidation(true, 3000);
                                }
                            }
                        }
                    }
                }
                else if (state == RendererQueue.RendererPlayState.RENDERER_PAUSED_PLAYBACK)
                {
                    Logger.debug("MiniPlayerController", "CALLBACK_PLAYSTATE RENDERER_PAUSED_PLAYBACK");
                    handlePause();
                }
            }
        }
        else if (event.type == RendererQueue.RendererCallbackType.CALLBACK_ERROR)
        {
            // Any armed validation is cancelled first, and one may be armed again below. A lost
            // renderer or a suspended queue leaves nothing armed.
            Logger.error("MiniPlayerController", "RendererCallback.ERROR " + rendererQueue.getLastError());
            stoppedCount = -1;
            this.cancelValidation();

            // Exceptions thrown by the queue calls in this block are caught and ignored, so an
            // error callback never throws out of onCallback.
            try
            {
                if (rendererQueue != null &&
                        rendererQueue.getLastError() != null &&
                        !rendererQueue.isSuspended())
                {
                    if (rendererQueue.getLastError() != RendererQueue.RendererQueueError.ERROR_RENDERER_LOST)
                    {
                        int currIndex = rendererQueue.getCurrentIndex();
                        Logger.debug("MiniPlayerController", "current index is "+currIndex+"  queue size is "+rendererQueue.getQueueItems().size()+" mCurrentIndex = "+currentIndex);
                        // Example: last announced index 3 and queue index 2 means the queue just
                        // stepped back, so the timeout calls previousTrack instead.
                        if (rendererQueue.getQueueItems().size() > 1 && currentIndex > 0 && currIndex == currentIndex - 1)
                        {
                            playDir = PlayDir.ePlayReverse;
                        }
                        else
                        {
                            // Default to forward
                            playDir = PlayDir.ePlayForward;
                        }

                        // Forward needs a later track. Reverse always arms, and previousTrack
                        // ignores an index below 0.
                        if (currIndex < rendererQueue.getQueueItems().size() - 1 || playDir == PlayDir.ePlayReverse)
                        {
                            Logger.error("MiniPlayerController", "PostVerifyPlayState start next clip ERROR STATE " + rendererQueue.getLastError());
                            // Start the next clip once validation times out
                            helper.scheduleValidation(true, 3000);
                        }
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Resets per-track state and cancels any timeout. Polling stops only on the last track.
     * Example: with a queue of 4 at index 3, polling stops; at index 1 it continues, so the next
     * track's start is still seen.
     */
    private void handleStop()
    {
        Logger.debug("MiniPlayerController", "handleStop");
        lastPosition = -1;
        stoppedCount = -1;
        paused = false;
        helper.cancelValidation();
        helper.confirmPlayState(false);

        int queueSize = this.rendererQueue.getQueueItems().size();
        int currentIndex = this.rendererQueue.getCurrentIndex();

        if (queueSize > 0 && currentIndex == queueSize - 1)
        {
            // End of play, so stop polling
            stopMonitor();
        }
    }

    /**
     * Resets state before notifyTrackChange, because that call runs onEvent synchronously and
     * requests a play state that reads these fields.
     */
    private void handlePlaying(int index)
    {
        Logger.debug("MiniPlayerController", "handlePlaying index = " + index);
        lastPosition = -1;
        playDir = PlayDir.ePlayForward;
        stoppedCount = -1;
        paused = false;
        helper.cancelValidation();
        helper.confirmPlayState(true);
        notifyTrackChange(index, false);

        startMonitor();
    }

    /**
     * Every validation is armed expecting play, so confirmPlayState(false) does not cancel it. The
     * armed timeout stays, and onEvent drops it while paused.
     */
    private void handlePause()
    {
        Logger.debug("MiniPlayerController", "handlePause");
        paused = true;
        helper.confirmPlayState(false);
    }
}
