/*
 * Declares what a media player implementation offers its callers: setting a data source from a
 * path, a Uri or a Bundle keyed by PlayerSettingKey constants, attaching a display, preparing
 * asynchronously, controlling playback, selecting tracks and querying size and position. Results
 * and events come back only through the listener interfaces, each registered by its own setter,
 * and info and error events carry the integer codes defined here. The nested classes group related
 * constant sets; members declared inside an interface are implicitly static, so all of them can be
 * used without any player instance.
 */
package com.pv.pvpcsplayer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** \class PlayerInterface
    Interface to the player.
 */
public interface PlayerInterface {

  /** \class PlayerSettingKey
      Setting key defined for Bundle, as keys parameter for setDataSource().
   */
	public class PlayerSettingKey{
		/**
		 * Every key is a plain String, and the trailing _String, _Int or _Boolean of each constant
		 * name is repeated at the end of its key text.
		 */
		public static final String URI_String = "PlayerSettingKey.URI_String";
	    public static final String UserID_String = "PlayerSettingKey.UserID_String";
	    public static final String Password_String = "PlayerSettingKey.Password_String";
	    public static final String Auth_Info_String = "PlayerSettingKey.Authenticate_Info_String";
	    public static final String CertPath_String = "PlayerSettingKey.CertPath_String";
	    
	    public static final String Soft_Renderer_String = "PlayerSettingKey.SwRenderer_String";

	    //Streaming settings
	    public static final String Bitrate_Int = "PlayerSettingKey.Bitrate_Int";
	    public static final String StreamType_Int = "PlayerSettingKey.StreamType_Int";
	    public static final String PeakBitrate_Int = "PlayerSettingKey.PeakBitrate_Int";
	    
	    /**
	     * Takes an int; the MediaFormat class below declares the values 0 to 5, with 0 meaning
	     * unknown.
	     */
	    public static final String MediaFormat_Int = "PlayerSettingKey.MediaFormat_Int";
	    
	    //Download settings
	    public static final String IsPDL_Int = "PlayerSettingKey.IsPDL_Int";
	    public static final String DownloadFileName_String = "PlayerSettingKey.DownloadFileName_String";
	    public static final String DownloadConfigFileName_String = "PlayerSettingKey.DownloadConfigFileName_String";
	    
	    //Auto retry settings
	    public static final String AutoRetryWhenFail_Boolean = "PlayerSettingKey.AutoRetryWhenFail_Boolean";
	    public static final String AutoRetryWhenAudioFroze_Boolean = "PlayerSettingKey.AutoRetryWhenAudioFroze_Boolean";
	    public static final String AutoRetryWhenVideoFroze_Boolean = "PlayerSettingKey.AutoRetryWhenVideoFroze_Boolean";
	    /**
	     * NumAutoRetry_Int and FreezeThreshold_Int take ints, while the other keys in this group
	     * take booleans, as their suffixes show.
	     */
	    public static final String NumAutoRetry_Int = "PlayerSettingKey.NumAutoRetry_Int";
	    public static final String AutoLimitBitrateWhenStartFailed_Boolean = "PlayerSettingKey.AudiLimitBitrateWhenStartFailed_Boolean";
	    public static final String FreezeThreshold_Int = "PlayerSettingKey.FreezeThreshold_Int";
	}
	
	/** This class defines player mode, which is corresponding to the actual object type of player. */
	public class PlayerMode	{
		public static final int PlayerMode_PPB = 0;
		public static final int PlayerMode_PDL = 1;
	}

	/** This class defines the version strings describing the currently version. */
	public class VERSION{
		/**
		 * Both fields are compile-time constants, so javac copies their values into every class
		 * that reads them; code compiled against this interface keeps the values it was built with
		 * until it is recompiled.
		 */
		public static final int SDK_VERSION = 10;
		public static final String BUILD_VERSION = "FSP_1.614.0.7_RC.dfbac07c0ecc5268ff5bf559ddb660a9b87b48a0";
	}    

	/** This class defines the values for the media format of the stream. */
	public class MediaFormat {
	    public static final int Format_Unknown  = 0;
	    public static final int Format_AppleLiveStreaming = 1;	    
	    public static final int Format_SmoothStreaming = 2;
	    
	    public static final int Format_Mpeg2PPB = 3;
	    public static final int Format_Mpeg2Local = 4;
	    public static final int Format_Mpeg4Local = 5;
	}
	
	//Unknown info
	public static final int MEDIA_INFO_UNKNOWN = 1;
	public static final int MEDIA_INFO_BSS_Bitrate = 2;
	public static final int MEDIA_INFO_BSS_PeakBitrate = 3;
	// Overflow
	public static final int MEDIA_INFO_Overflow = 4;
	public static final int MEDIA_INFO_Poorly_Interleaved_Content = 5;
	public static final int MEDIA_INFO_Seek_Disabled = 6;
	public static final int MEDIA_INFO_Loop_To_Beginning = 7;
	public static final int MEDIA_INFO_SETRATE_OK = 8;
	public static final int MEDIA_INFO_SETRATE_DENIED = 9;
	public static final int MEDIA_INFO_PARENTAL_RATING_CHANGED = 10;
	public static final int MEDIA_INFO_CONTENT_TRUNCATED = 11;	
	
	
	//Unknown error code
	public static final int MEDIA_ERROR_UNKNOWN = 1;
	// PVR License not available
	public static final int MEDIA_ERROR_LICENSE_NOT_AVAILABLE = 2;    
	//Failed to initialize the player
	public static final int MEDIA_ERROR_INIT_FAILED = 3;
	//Failed to do the seek
	public static final int MEDIA_ERROR_SEEK_FAILED = 4;
	//An playback error had happened
	public static final int MEDIA_ERROR_PLAYBACK_ERROR = 5;
	//Screen capture is not disabled
	public static final int MEDIA_ERROR_SCREEN_CAPTURE_NOT_DISABLED = 6;
	//Mirroring has been detected
	public static final int MEDIA_ERROR_MIRRORING_DETECTED = 7;    
	//AndroidManifest.xml doesn't contain the activity which is needed to do context activity check
	public static final int MEDIA_ERROR_CONTEXT_ACTIVITY_REQUIRED = 8;
	
	/**
	 * A plain holder with public mutable fields and no logic; because it is nested in an interface
	 * it is implicitly static and can be created without a player. TRACK_AUDIO and TRACK_TEXT are
	 * the track-type values declared alongside mTrackType.
	 */
	public class TrackInfo {
	    public static final int TRACK_AUDIO = 1;
	    public static final int TRACK_TEXT = 2;
	    public boolean mSelected;
	    public int mTrackId;
	    public int mTrackType;
	    public String mLanguage;
	}
	public interface OnPreparedListener {
		/**
		 * bSuccess lets this one callback report both a successful and a failed preparation.
		 */
		void onPrepared(PlayerInterface player, boolean bSuccess);
	}
   
	public interface OnVideoSizeChangedListener{
		void onVideoSizeChanged(PlayerInterface mp, int width,int height,int sar_w,int sar_h);
	}
	
	public interface TextMediaData{
		/**
		 * The three MEDIA_TYPE values are the results that getTextMediaType tells apart.
		 */
		public static final int MEDIA_TYPE_STRING = 0;
		public static final int MEDIA_TYPE_IMAGE = 1;		
		public static final int MEDIA_TYPE_CLEAR = 2;
		
		int getTextMediaType();
		String getTextString();
		Bitmap getBitmap();
		int getStartTime();
		int getEndTime();
	}
	
	public interface OnCompletionListener {
		void onCompletion(PlayerInterface mp);
	}
	
	public interface OnSeekCompleteListener {
		void onSeekComplete(PlayerInterface mp);
	}
	
	public interface OnInfoListener {
		/**
		 * Unlike most callbacks here it returns a boolean, so the listener answers each event;
		 * what carries one of the MEDIA_INFO codes.
		 */
		boolean onInfo(PlayerInterface mp, int what, int extra);
	}
	
	public interface OnErrorListener {
		/**
		 * Returns a boolean like onInfo; what carries one of the MEDIA_ERROR codes above.
		 */
		boolean onError(PlayerInterface mp, int what, int extra);
	}
	
	public interface OnTextMediaDataListener {
		void onTextMediaData(PlayerInterface mp, TextMediaData data);
	}
	
	public interface OnBufferingUpdateListener {
	    void onBufferingUpdate(PlayerInterface mp, int percent);
	}
	
	/**
	 * No behaviour is fixed here; several methods declare IllegalStateException, which lets an
	 * implementation refuse a call made in the wrong state.
	 */
	public void setLooping(boolean looping);
	public boolean isPlaying();
	public int getVideoWidth();
	public int getVideoHeight();
	public int getVideoSarWidth();
	public int getVideoSarHeight();
	public void setDataSource(String path)throws IllegalArgumentException, IllegalStateException;
	/**
	 * The Bundle overload takes PlayerSettingKey entries, so credentials, retry and streaming
	 * options can be passed together with the URI.
	 */
	public void setDataSource(Bundle playerSetting) throws IllegalArgumentException, IllegalStateException;
	public void setDataSource(Uri uri)throws IllegalArgumentException, IllegalStateException;
	/**
	 * Preparation is asynchronous, so its outcome is reported through OnPreparedListener rather
	 * than by this method returning.
	 */
	public void prepareAsync() throws IllegalStateException;
	public void start() throws IllegalStateException;
	public void pause() throws IllegalStateException;
	public boolean isLooping();
	/**
	 * Two overloads accept either a SurfaceHolder or the SurfaceView itself.
	 */
	public void setDisplay(SurfaceHolder sh);
	public void setDisplay(SurfaceView sh);
	public int getCurrentPosition();
	public int getDuration();
	public void switchToTrack(int trackId) throws IllegalArgumentException, IllegalStateException;
	public TrackInfo[] getTrackInformation();
	public void reset();
	public void setOnInfoListener(OnInfoListener listener);
	public void setOnErrorListener(OnErrorListener listener);
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
	public void setOnCompletionListener(OnCompletionListener listener);
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
	public void setOnPreparedListener(OnPreparedListener listener);
	public void setOnTextMediaDataListener(OnTextMediaDataListener listener);
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener);
	/**
	 * Spelled seekto with a lower-case t, and besides the argument and state exceptions it may
	 * throw UnsupportedOperationException.
	 */
	public void seekto( int msec ) throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException;
	public int getAudioSessionId();
	public void setRate( int ratePosX );
}
