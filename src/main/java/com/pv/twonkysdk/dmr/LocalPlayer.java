/*
 * Declares the local player service contract: the startup data a renderer service is configured
 * with, and the listener types it reports through. StartupData carries the device names, an
 * optional Endpoint and a MimeTypeBuilder. By default that builder lists a fixed set of
 * audio/video and image protocols, and the service framework receives the object as session data
 * as declared in the annotation. Callers implement the listener interfaces to learn when renderers
 * become ready, when played items start or change, and how image loads progress or fail.
 * rendererFor maps a media type to the bookmark of the renderer that handles it.
 */
package com.pv.twonkysdk.dmr;

import android.graphics.Bitmap;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

/**
 * Local Player interface.
 * 
 * <br><br>Provides the functionality of a dlna media renderer compatible service capable of
 * playing back music and videos but also display images
 * 
 */
@ServiceInterface(sessionDataType = LocalPlayer.StartupData.class, defaultSessionDataType = LocalPlayer.StartupData.class)
public interface LocalPlayer
{
	/**
	 * Only getters are declared, and nothing shown assigns the fields, so a plain new Endpoint()
	 * reports 0 for port and timeout and null for host and path.
	 */
	public static class Endpoint
	{
		private int timeout;
		private int port;
		private String host;
		private String path;
		
		public String getHost() {
			return host;
		}

		public String getPath() {
			return path;
		}

		public int getPort() {
			return port;
		}

		public int getTimeout() {
			return timeout;
		}
	}
	
	/**
	 * Every String field starts as an empty string, and each constructor keeps that default when
	 * given null, so the name getters never return null; only the endpoint can be null.
	 */
	public static class StartupData
	{
		private String deviceName = "";
		private String photoName = "";
		private String playerName = "";
		private Endpoint endpoint = null;
		private boolean autoStart = false;
		
		/**
		 * Default protocol list: 27 audio/video entries and 3 image entries. It is built per
		 * instance because it is a field initializer, so two StartupData objects never share a
		 * builder.
		 */
		private MimeTypeBuilder mimeTypes = new MimeTypeBuilder()
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_L16)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_MP3)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_MP4)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_MPEG)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_WAV)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_AIFF)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_FLAC)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_MPEGURL)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_MS_WMA)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_QUICKTIME)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_WAV)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_3GPP)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_AVI)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_DLNA_MPEG_TTS)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_DVD)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MP4)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG2)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG4)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_QUICKTIME)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_X_MOTION_JPEG)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_X_MS_ASF)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_X_MS_WMV)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_X_MS_WVX)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_X_MSVIDEO)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.APPLICATION_OGG)
		.addAudioVideo(Enums.SupportedAudioVideoProtocols.APPLICATION_X_OGG)
		
		.addImage(Enums.SupportedImageProtocols.IMAGE_BMP)
		.addImage(Enums.SupportedImageProtocols.IMAGE_JPEG)
		.addImage(Enums.SupportedImageProtocols.IMAGE_PNG)
		;
		
		
		public StartupData()
		{
		}

		/**
		 * A null argument leaves the matching default in place. A supplied builder replaces the
		 * default list entirely rather than adding to it.
		 */
		public StartupData(String deviceName, String photoName, MimeTypeBuilder mimeTypes)
		{
			if (deviceName != null) this.deviceName = deviceName;
			if (photoName != null) this.photoName = photoName;
			if (mimeTypes != null) 
			{
				this.mimeTypes = null;
				this.mimeTypes = mimeTypes;
			}
		}
		
		/**
		 * Delegates the first three values, then applies the same null rule to playerName. The
		 * endpoint is stored as given, so null means the module sets no icon info on the player
		 * proxy.
		 */
		public StartupData(String deviceName, String photoName, MimeTypeBuilder mimeTypes,
				String playerName, Endpoint endpoint, boolean autoStart)
		{
			this(deviceName,photoName,mimeTypes);
			if (playerName != null) 
			{
				this.playerName = null;
				this.playerName = playerName;
			}
			this.endpoint = endpoint;
			this.autoStart = autoStart;
		}
		
	
		public String getDeviceName() {
			return deviceName;
		}

		public String getPhotoName() {
			return photoName;
		}

		public MimeTypeBuilder getMimeTypes() {
			return mimeTypes;
		}

		public String getPlayerName() {
			return playerName;
		}

		public Endpoint getEndpoint() {
			return endpoint;
		}

		public boolean isAutoStart() {
			return autoStart;
		}
	}
	
	/** 
	 * Interface used by LocalPlayer to notify 
	 * user when image is loaded
	 */
	public interface ImageLoadListener
	{
		/**
		 * The module calls these on the main thread through MainThread.runOnMainThread. Started,
		 * progress, loaded and finished correspond to the renderer callbacks onStarted,
		 * onBufferUpdate, onFrameCaptured and onIdle.
		 */
		public void onLoadStarted();
		/**
		 * percents is the value the renderer passes to onBufferUpdate, forwarded unchanged.
		 */
		public void onProgress(int percents);
		public void onImageLoaded(Bitmap image);
		public void onLoadFinished();
	}
	
	/**
	 * Reason passed to ImageLoadFailureListener.onImageLoadFailed; the module forwards whatever
	 * value the photo loader supplies.
	 */
	public static enum ImageLoadFailures
	{
		UNKNOWN,
		IMAGE_NOT_DOWNLOADED,
		MALFORMED_URL,
		INVALID_HTTP_RESPONSE,
		OUT_OF_MEMORY,
		DOWNLOAD_INTERRUPTED,
		DOWNLOAD_CANCELLED,
		BAD_IMAGE_DIMENSIONS,
		IO_ERROR
	}
	
	/**
	 * onLoadFailed is called on every failure, whether or not the listener also implements
	 * ImageLoadFailureListener.
	 */
	public static interface BitmapListener
	{
		public void onImageDownloaded(Bitmap image);
		
		public void onLoadFailed();
	}
	
	public static interface ImageLoadFailureListener extends BitmapListener
	{
		/**
		 * Called after onLoadFailed, not instead of it, so an implementation receives both calls
		 * for one failure.
		 */
		public void onImageLoadFailed(ImageLoadFailures reason);
	}
	
	/**
	 * Each method fires at most once per module instance, the first time the matching bookmark is
	 * resolved. Primary and secondary both carry the remote device bookmark; the photo bookmark
	 * comes from the local device id.
	 */
	public static interface RendererListener
	{
		public void onPrimaryRendererReady(Enums.Bookmark bookmark);
		public void onSecondaryRendererReady(Enums.Bookmark bookmark);
		public void onPhotoRendererReady(Enums.Bookmark bookmark);
	}
	
	public static interface ItemListener
	{
		public void onItemChanged(ListItem item);
		/**
		 * Returning false makes the module stop playback on the player proxy right after the item
		 * is reported.
		 */
		public boolean onItemFound(ListItem item);
	}
	

	/**
	 * @param type Type of media
	 * @return Bookmark of the type of media passed in type, null if no renderer found
	 */
	public Enums.Bookmark rendererFor(Enums.ObjectType type);
}
