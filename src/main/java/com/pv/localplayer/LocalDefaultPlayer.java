package com.pv.localplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.pv.utils.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Local Player Controller - the interface between player and UI.
 */
public class LocalDefaultPlayer implements ILocalPlayer {
	private static final String TAG = "LocalMP";

	// Listeners
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Width and height are cached from the player rather than the callback arguments;
			// getVideoWidth and getVideoHeight return them, 0 until the first report.
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			
			// Callbacks run while the list lock is held, and cleared references are pruned during
			// the same pass. A listener must not call addListener or removeListener from inside a
			// callback: the list would change under this iterator and the next step would throw
			// ConcurrentModificationException.
			synchronized (listeners) {
				Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
				while (it.hasNext()) {
					PlayerListener listener = it.next().get();
					if (listener != null) {
						listener.onVideoSizeChanged(getPlayerType(), width, height);
					} else {
						it.remove();
					}
				}
			}
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			
			Logger.debug(TAG, "mp.start()");
			// Playback begins here on its own, so listeners get onPrepared for a player that is
			// already started.
			mp.start();
			
			synchronized (listeners) {
				Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
				while (it.hasNext()) {
					PlayerListener listener = it.next().get();
					if (listener != null) {
						listener.onPrepared(getPlayerType());
					} else {
						it.remove();
					}
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Logger.debug(TAG, "mp.reset()");
			// Completion leaves the player idle; a new data source and prepareAsync are needed to
			// play again.
			mp.reset();
			if (surfaceHolder != null) {
				// Hands the remembered surface back to the reset player so the next source renders
				// on the same surface.
				setDisplay(surfaceHolder);
			}
			
			synchronized (listeners) {
				Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
				while (it.hasNext()) {
					PlayerListener listener = it.next().get();
					if (listener != null) {
						listener.onCompletion(getPlayerType());
					} else {
						it.remove();
					}
				}
			}
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Logger.debug(TAG, "mp.reset()");
			// Reset happens for every error, whether or not listeners are told about it.
			mp.reset();
			// Errors matched by isFatalError are swallowed: the player is reset but no listener
			// hears of it.
			if (!isFatalError(what, extra)) {
				synchronized (listeners) {
					Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
					while (it.hasNext()) {
						PlayerListener listener = it.next().get();
						if (listener != null) {
							listener.onError(getPlayerType(), what, extra);
						} else {
							it.remove();
						}
					}
				}
			}
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			
			synchronized (listeners) {
				Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
				while (it.hasNext()) {
					PlayerListener listener = it.next().get();
					if (listener != null) {
						listener.onBufferingUpdate(getPlayerType(), percent);
					} else {
						it.remove();
					}
				}
			}
		}
	};
	
	private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			
			synchronized (listeners) {
				Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
				while (it.hasNext()) {
					PlayerListener listener = it.next().get();
					if (listener != null) {
						listener.onSeekComplete(getPlayerType());
					} else {
						it.remove();
					}
				}
			}
		}
	};

	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			
			synchronized (listeners) {
				Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
				while (it.hasNext()) {
					PlayerListener listener = it.next().get();
					if (listener != null) {
						listener.onInfo(getPlayerType(), what, extra);
					} else {
						it.remove();
					}
				}
			}
			return true;
		}
	};

	MediaPlayer mediaPlayer = null;
	protected Context context;
	protected SurfaceHolder surfaceHolder;
	protected LinkedList<WeakReference<PlayerListener>> listeners = new LinkedList<WeakReference<PlayerListener>>();
	protected int videoHeight = 0;
	protected int videoWidth = 0;

	/**
	 * Get Context object from Activity in constructor.
	 * @param context
	 */
	public LocalDefaultPlayer(Context context) {
		this.context = context;
		mediaPlayer = new MediaPlayer();
		checkPlayerSet();

		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
		mediaPlayer.setOnInfoListener(infoListener);
		mediaPlayer.setOnSeekCompleteListener(seekListener);
	}

	@Override
	public void release() {
		checkPlayerSet();
		// The field stays non-null after release, so checkPlayerSet still passes; a released
		// instance must not be reused, create a new one instead.
		mediaPlayer.release();
	}

	@Override
	public PlayerType getPlayerType() {
		return PlayerType.PLAYER_DEFAULT;
	}

	/**
	 * Sets the surface holder which is used to hold the surface that the video
     * is being rendered on.
	 * @param surfaceHolder SurfaceHolder used for video rendering.
	 */
	@Override
	public void setDisplay(SurfaceHolder surfaceHolder) {
		checkPlayerSet();
		this.surfaceHolder = surfaceHolder;
		mediaPlayer.setDisplay(surfaceHolder);
	}

	/**
	 * Starts or resumes playback.
	 */
	@Override
	public void start() {
		checkPlayerSet();
		mediaPlayer.start();
	}

	@Override
	public void reset() {
		checkPlayerSet();
		mediaPlayer.reset();
	}
	
	/**
	 * Pauses playback.
	 */
	@Override
	public void pause() {
		checkPlayerSet();
		mediaPlayer.pause();
	}

	@Override
	public void stopPlayback() {
		checkPlayerSet();
		// Stopping is a reset, not a stop: the player returns to idle and needs setDataSource and
		// prepareAsync before it can play again.
		mediaPlayer.reset();
	}

	@Override
	public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		checkPlayerSet();		
		// The path is parsed as a URI string and resolved with the stored context.
		mediaPlayer.setDataSource(context, Uri.parse(path));
	}
	
	@Override
	public void setUpnpProtocol(String upnpProtocol) {
		// This player type has no UPnP settings; the value is ignored.
		return;
	}
	
	@Override
	public void setUpnpRes(String upnpRes) {
		return;
	}

	/**
	 * Prepares player for playback, asynchronously.
	 */
	@Override
	public void prepareAsync() {
		checkPlayerSet();
		mediaPlayer.prepareAsync();
	}

	/**
	 * Seeks to specified time position.
	 */
	@Override
	public void seekTo(long msec) {
		checkPlayerSet();
		// Values above Integer.MAX_VALUE wrap: 2147483648 ms becomes -2147483648.
		mediaPlayer.seekTo((int) msec);
	}

	/**
	 * Checks whether the player is playing.
	 *
	 * @return true if currently playing, false otherwise.
	 */
	@Override
	public boolean isPlaying() {
		checkPlayerSet();
		return mediaPlayer.isPlaying();
	}


	/**
	 * Returns the current playback position.
	 *
	 * @return current position in milliseconds.
	 */
	@Override
	public int getCurrentPosition() {
		checkPlayerSet();
		return mediaPlayer.getCurrentPosition();
	}

	/**
	 * Returns the length in milliseconds of the media content.
	 * @return the duration of the media component in msecs.
	 */
	@Override
	public int getDuration() {
		checkPlayerSet();	
		return mediaPlayer.getDuration();
	}

	/**
	 * Returns the height of the video.
	 *
	 * @return The last height of the video reported by the player, 0 until
	 *         it is known.
	 */
	@Override
	public int getVideoHeight() {
		// Cached value, readable without the player check, even after release.
		return videoHeight;
	}

	/**
	 * Returns the width of the video.
	 *
	 * @return The last width of the video reported by the player, 0 until
	 *         it is known.
	 */
	@Override
	public int getVideoWidth() {
		return videoWidth;
	}

	/**
	 * Returns the vertical size for the aspect ratio of the video.
	 * @return Always 1.
	 */
	@Override
	public int getVideoSarHeight() {
		// The sample aspect ratio is fixed at 1:1 for this player.
		return 1;
	}

	/**
	 * Returns the horizontal size for the aspect ratio of the video.
	 * @return Always 1.
	 */
	@Override
	public int getVideoSarWidth() {
		return 1;
	}

	/**
	 * Adds a listener to the internal listener list if the listener is not
	 * already there.
	 *
	 * @param listener
	 *          A new listener.
	 * @return Always true.
	 */
	@Override
	public boolean addListener(PlayerListener listener) {
		// To avoid duplicate
		this.removeListener(listener);
		// Removing first keeps at most one entry per listener; adding an existing listener again
		// moves it to the end of the notification order.
		synchronized (listeners) {
			listeners.add(new WeakReference<PlayerListener>(listener));
		}
		return true;
	}

	/**
	 * Removes a listener, and any cleared references, from the internal
	 * listener list.
	 *
	 * @param listener
	 *          A listener to be removed from the list.
	 * @return Always true.
	 */
	@Override
	public boolean removeListener(PlayerListener listener) {
		synchronized (listeners) {
			Iterator<WeakReference<PlayerListener>> it = listeners.iterator();
			while (it.hasNext()) {
				WeakReference<PlayerListener> ref = it.next();
				// Identity comparison, not equals(). Passing null removes only cleared references.
				if (listener == ref.get() || ref.get() == null) {
					it.remove();
				}
			}
		}
		return true;
	}

	/**
	 * Checks whether an error is one that is not reported to the listeners.
	 *
	 * @param what 			The what code of error.
	 * @param extra 		An extra code, specific to the error. 
	 * @return 				True if the error is not passed on, false otherwise.
	 */
	private boolean isFatalError(int what, int extra) {
		// Only -38, or MEDIA_ERROR_UNKNOWN with extra Integer.MIN_VALUE, is held
		// back; every other error reaches the listeners.
		return (what == -38
                || (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == Integer.MIN_VALUE));
	}

	/**
	 * Throws IllegalStateException, which every public call that checks the player passes straight
	 * to its caller.
	 */
	private void checkPlayerSet() {
		if (mediaPlayer == null) {
			Logger.error(TAG, "Native Player is not set");
			throw new IllegalStateException("MediaPlayer is not set");
		}
	}
}
