package com.pv.localplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.pv.pvpcsplayer.PVPCSPlayer;
import com.pv.pvpcsplayer.PlayerInterface;
import com.pv.utils.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Local Player Controller - the interface between player and UI.
 */
public class LocalPCSPlayer implements ILocalPlayer {
	private static final String TAG = "LocalPCSPlayer";

	// Listeners
	private PlayerInterface.OnVideoSizeChangedListener videoSizeListener = new PlayerInterface.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(PlayerInterface player, int width, int height, int sarWidth, int sarHeight) {
			// The SAR arguments are not forwarded: listeners get only width and height, and SAR is
			// read through getVideoSarWidth and getVideoSarHeight.
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			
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

	private PlayerInterface.OnPreparedListener preparedListener = new PlayerInterface.OnPreparedListener() {
		@Override
		public void onPrepared(PlayerInterface player, boolean isResourceAcquired) {
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			
			// Set before start so that getCurrentPosition reports the real position from here on.
			prepared = true;
			
			Logger.debug(TAG, "mp.start()");
			try {
				player.start();
			} catch (Exception e) {
				// If start throws, the failure is only logged. Listeners get neither onPrepared
				// nor onError, and prepared stays true.
				Logger.error(TAG, "Failed to start mediaplayer.");
				return;
			}
			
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

	private PlayerInterface.OnCompletionListener completionListener = new PlayerInterface.OnCompletionListener() {
		@Override
		public void onCompletion(PlayerInterface player) {
			Logger.debug(TAG, "mp.reset()");
			// Completion leaves the player idle. The remembered surface is handed back so the next
			// source renders on it.
			player.reset();
			if (surfaceHolder != null) {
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

	private PlayerInterface.OnErrorListener errorListener = new PlayerInterface.OnErrorListener() {
		@Override
		public boolean onError(PlayerInterface player, int what, int extra) {
			Logger.debug(TAG, "mp.reset()");
			// Unlike the default player, every error reaches the listeners; the player is reset
			// first either way.
			player.reset();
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
			return true;
		}
	};

	private PlayerInterface.OnBufferingUpdateListener bufferingListener = new PlayerInterface.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(PlayerInterface player, int percent) {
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
	
	private PlayerInterface.OnSeekCompleteListener seekListener = new PlayerInterface.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(PlayerInterface player) {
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

	private PlayerInterface.OnInfoListener infoListener = new PlayerInterface.OnInfoListener() {
		@Override
		public boolean onInfo(PlayerInterface player, int what, int extra) {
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

	/**
	 * Never changed in this class, so IsPDL_Int is always sent as 0.
	 */
	private int pdlFlag = 0;
	/**
	 * Empty strings by default, and the setters map null to "", so the settings bundle always gets
	 * non-null strings.
	 */
	private String upnpProtocol = "";
	private String upnpRes = "";
	
	PlayerInterface player = null;
	protected Context context;
	protected SurfaceHolder surfaceHolder;
	protected LinkedList<WeakReference<PlayerListener>> listeners = new LinkedList<WeakReference<PlayerListener>>();
	protected int videoHeight = 0;
	protected int videoWidth = 0;
	protected boolean prepared = false;

	/**
	 * Get Context object from Activity in Constructor.
	 * @param context
	 */
	public LocalPCSPlayer(Context context, Activity activity) {
		this.context = context;
		player = PVPCSPlayer.CreatePlayer(context, activity);
		// Throws IllegalStateException if CreatePlayer returned null, before any listener is
		// attached.
		checkPlayerSet();

		player.setOnPreparedListener(preparedListener);
		player.setOnVideoSizeChangedListener(videoSizeListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		player.setOnBufferingUpdateListener(bufferingListener);
		player.setOnInfoListener(infoListener);
		player.setOnSeekCompleteListener(seekListener);
	}

	@Override
	public void release() {
		// The player is reset and the reference dropped. Afterwards every call that checks the player throws
		// IllegalStateException, while getVideoWidth, getVideoHeight and the listener methods keep
		// working.
		if (player != null) {
			player.reset();
		}
		player = null;
	}

	@Override
	public PlayerType getPlayerType() {
		return PlayerType.PVPLAYER_SF;
	}

	/**
	 * Sets the surface holder which is used to hold the surface that the video
	 * is being rendered on.
	 * <p>
	 * The surface holder must be set before calling prepareAsync().
	 *
	 * @param surfaceHolder
	 *          SurfaceHolder used for video rendering.
	 */
	@Override
	public void setDisplay(SurfaceHolder surfaceHolder) {
		checkPlayerSet();
		this.surfaceHolder = surfaceHolder;
		player.setDisplay(surfaceHolder);
	}

	/**
	 * Starts or resumes playback.
	 */
	@Override
	public void start() {
		checkPlayerSet();
		player.start();
	}

	@Override
	public void reset() {
		checkPlayerSet();
		// Cleared so that getCurrentPosition reports 0 until the next preparation completes.
		prepared = false;
		player.reset();
	}
	
	/**
	 * Pauses playback.
	 */
	@Override
	public void pause() {
		checkPlayerSet();
		player.pause();
	}

	@Override
	public void stopPlayback() {
		checkPlayerSet();
		prepared = false;
		player.reset();
	}

	@Override
	public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		checkPlayerSet();
		Bundle settings = new Bundle();
		// The values are read when this runs, so setUpnpProtocol and setUpnpRes must be called
		// before setDataSource to take effect.
		settings.putString("PlayerSettingKey.URI_String", path);
		settings.putInt("PlayerSettingKey.IsPDL_Int", pdlFlag);
		settings.putString("PlayerSettingKey.UpnpProtocol_String", upnpProtocol);
		settings.putString("PlayerSettingKey.UpnpRes_String", upnpRes);
		player.setDataSource(settings);
	}
	
	@Override
	public void setUpnpProtocol(String upnpProtocol) {
		this.upnpProtocol = (upnpProtocol == null) ? "" : upnpProtocol;
		return;
	}
	
	@Override
	public void setUpnpRes(String upnpRes) {
		this.upnpRes = (upnpRes == null) ? "" : upnpRes;	
		return;
	}

	/**
	 * Prepares the player for playback, asynchronously. After setting the
	 * datasource you need to call this function. Does nothing while no
	 * surface is set.
	 */
	@Override
	public void prepareAsync() {
		checkPlayerSet();
		// Does nothing without a surface, and no callback follows, so setDisplay must come before
		// this call.
		if (surfaceHolder != null && surfaceHolder.getSurface() != null) {
			player.prepareAsync();
		}
	}

	/**
	 * Seeks to specified time position.
	 */
	@Override
	public void seekTo(long msec) {
		checkPlayerSet();
		// Values above Integer.MAX_VALUE wrap: 2147483648 ms becomes -2147483648.
		player.seekto((int) msec);
	}

	/**
	 * Checks whether the player is playing.
	 *
	 * @return true if currently playing, false otherwise.
	 */
	@Override
	public boolean isPlaying() {
		checkPlayerSet();
		return player.isPlaying();
	}


	/**
	 * Returns the current playback position.
	 *
	 * @return current position in milliseconds, or 0 if the player is not
	 *         prepared.
	 */
	@Override
	public int getCurrentPosition() {
		checkPlayerSet();
		// Returns 0 before the first onPrepared and after reset or stopPlayback.
		return prepared ? player.getCurrentPosition() : 0;
	}

	/**
	 * Returns the length in milliseconds of the media content.
	 *
	 * @return the duration of the media component in msecs.
	 */
	@Override
	public int getDuration() {
		checkPlayerSet();		
		return player.getDuration();
	}

	/**
	 * Returns the height of the video.
	 *
	 * @return The last height of the video reported by the player, 0 until
	 *         it is known.
	 */
	@Override
	public int getVideoHeight() {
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
	 * @return The vertical size of the aspect ratio of the video.
	 */
	@Override
	public int getVideoSarHeight() {
		// Unlike width and height, SAR is read live from the player, so this throws once the
		// player is released.
		checkPlayerSet();
		return player.getVideoSarHeight();
	}

	/**
	 * Returns the horizontal size for the aspect ratio of the video.
	 * @return The horizontal size of the aspect ratio of the video.
	 */
	@Override
	public int getVideoSarWidth() {
		checkPlayerSet();
		return player.getVideoSarWidth();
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

	private void checkPlayerSet() {
		if (player == null) {
			Logger.error(TAG, "PCS Player is not set");
			throw new IllegalStateException("PlayerInterface is not set");
		}
	}
}
