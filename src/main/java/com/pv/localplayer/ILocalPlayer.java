package com.pv.localplayer;

import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Common control surface for the two player back ends: LocalDefaultPlayer reports PLAYER_DEFAULT
 * and LocalPCSPlayer reports PVPLAYER_SF. Both implementations hold listeners only through weak
 * references, so a caller must keep its own strong reference to a listener or it stops getting
 * callbacks once collected. Both start playback by themselves as soon as preparation ends, before
 * onPrepared reaches listeners. Both also reset the player on completion and on error, so playing
 * again needs setDataSource and prepareAsync again.
 */
public interface ILocalPlayer {
	/**
	 * Player Type.
	 */
	public static enum PlayerType {
		/**
		 * Every callback carries one of these values, so a listener attached to players of both
		 * kinds can tell which one is reporting. setUpnpProtocol and setUpnpRes only take effect
		 * for PVPLAYER_SF; the PLAYER_DEFAULT implementation ignores both.
		 */
		PLAYER_DEFAULT, PVPLAYER_SF
	}

	/**
	 * Interface definition for a callback to be invoked whenever there is
	 * update from player.
	 */
	public static interface PlayerListener {
		/**
		 * Called when the player is ready to start playback.
		 * @param playerType
		 *          Player type.
		 */
		public void onPrepared(PlayerType playerType);
		
		/**
		 * Called to indicate the progress of preloading the content.
		 * @param playerType
		 *          Player type.
		 * @param percent
		 *          The loading progress percentage.
		 */
		public void onBufferingUpdate(PlayerType playerType, int percent);

		/**
		 * Called when the size of the video changes.
		 * @param playerType
		 *          Player type.
		 * @param width
		 *          The width of the video.
		 * @param height
		 *          The height of the video.
		 */
		public void onVideoSizeChanged(PlayerType playerType, int width, int height);
		
		/**
		 * Called when the end of the media source has been reached during
		 * playback.
		 * @param playerType
		 *          Player type.
		 */
		public void onCompletion(PlayerType playerType);

		/**
		 * Called to indicate an error.
		 * @param playerType
		 *          Player type.
		 * @param what
		 *          The type of error that has occurred.
		 * @param extra
		 *          An extra code, specific to the error.
		 */
		public void onError(PlayerType playerType, int what, int extra);

		/**
		 * Called when a seek operation was completed.
		 * @param playerType
		 *          Player type.
		 */
		public void onSeekComplete(PlayerType playerType);
	
		/**
		 * Called to indicate an info or a warning.
		 * @param playerType
		 *          Player type.
		 * @param what
		 *          The type of info or warning that has occurred.
		 * @param extra
		 *          An extra code, specific to the info. Typically implementation
		 *          dependent.
		 */
		public void onInfo(PlayerType playerType, int what, int extra);
	}

	/**
	 * Adds a listener to the internal listener list if the listener is not
	 * already there.
	 *
	 * @param listener
	 *          A new listener.
	 * @return Always true.
	 */
	public boolean addListener(PlayerListener listener);

	/**
	 * Removes a listener, and any cleared references, from the internal
	 * listener list.
	 *
	 * @param listener
	 *          A listener to be removed from the list.
	 * @return Always true.
	 */
	public boolean removeListener(PlayerListener listener);

	/**
	 * Gets the type of player.
	 *
	 * @return Player type.
	 */
	public PlayerType getPlayerType();

	/**
	 * Sets the surface holder which is used to hold the surface that the video
	 * is being rendered on.
	 */
	public void setDisplay(SurfaceHolder sh);

	/**
	 * Sets the data source by URI.
	 *
	 * @param path
	 * 			The URI of the data source 
	 *          
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public void setDataSource(String path) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException;
	
	/**
	 * Sets the protocol for SF-player.
	 */
	public void setUpnpProtocol(String upnpProtocol);
	
	/**
	 * Sets the resource for SF-player.
	 */
	public void setUpnpRes(String upnpRes);

	/**
	 * Prepares the player for playback, asynchronously.
	 *
	 * After setting the datasource you need to call this function.
	 *
	 * @see addListener
	 */
	public void prepareAsync();

	/**
	 * Starts or resumes playback.
	 */
	public void start();

	/**
	 * Stops the playback.
	 */
	public void stopPlayback();

	/**
	 * Resets the MediaPlayer to its uninitialized state.
	 */
	public void reset();

	/**
	 * Releases the player.
	 */
	public void release();

	/**
	 * Pauses playback.
	 */
	public void pause();

	/**
	 * Seeks to specified time position.
	 */
	public void seekTo(long msec);

	/**
	 * Checks whether the player is playing.
	 *
	 * @return true if the player is currently playing, false otherwise.
	 */
	public boolean isPlaying();

	/**
	 * Returns the playback position.
	 */
	public int getCurrentPosition();

	/**
	 * Returns the length of the player.
	 */
	public int getDuration();

	/**
	 * Returns the height of the video.
	 */
	public int getVideoHeight();

	/**
	 * Returns the width of the video.
	 */
	public int getVideoWidth();

	/**
	 * Returns the vertical size for the aspect ratio of the video.
	 */
	public int getVideoSarHeight();

	/**
	 * Returns the horizontal size for the aspect ratio of the video.
	 */
	public int getVideoSarWidth();
}
