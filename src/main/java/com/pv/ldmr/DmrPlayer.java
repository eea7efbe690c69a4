package com.pv.ldmr;

import android.text.TextUtils;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

/**
 * A DMR player for IMAGE content.
 * <p>
 * Playback commands are forwarded to a {@link PlaybackController}, which does the actual
 * rendering. This class keeps the transport state and reports the resulting events.
 */
public class DmrPlayer extends DmrPlayerBase {
	/**
	 * The backend of this player, which actually renders the media.
	 * The int results are 0 on success.
	 * @see #DmrPlayer(com.pv.ldmr.DmrPlayer.PlaybackController, String, String, CharSequence)
	 */
	public static interface PlaybackController {
		public abstract int openEntry(PlaylistEntry entry);
		public abstract int resumeBackend();
		public abstract int pauseBackend();
		public abstract int stopBackend();
		public abstract void releaseBackend();
	}
	/**
	 * The user of this class MUST implement the PlaybackController interface.
	 */
	protected PlaybackController	relay; 
	// 0 = stopped, 1 = playing, 2 = transitioning, 3 = paused
	protected int		   				playState = 0;
	/**
	 * A relay can be set in order to propagate the state, status and playinfo events.
	 */
	protected DmrPlayerBase		relayTarget = null;
	/**
	 * This layer will control the backend which usually renders the media.
	 * A backend controller must be provided when this class is constructed.
	 * @param controller a backend which will be used as an actual playback player
	 * @param modelName the dlna model name to be used
	 * @param friendlyName the dlna friendly name to be used
	 * @param protocolInfo a customized set of UPnP protocol info rows which this player will use
	 */
	public DmrPlayer(PlaybackController controller, String modelName, String friendlyName, CharSequence protocolInfo) {
		super(modelName, friendlyName);
		// A null or empty protocolInfo falls back to the built-in image rows below.
		if (!TextUtils.isEmpty(protocolInfo)) {
			this.protocolInfo = protocolInfo.toString();
		} else {
			this.protocolInfo = "http-get:*:image/bmp:*," +
								"http-get:*:image/png:*," +
								"http-get:*:image/jpeg:*," ;
		}
		// Throws NullPointerException for a null controller, so the constructor never completes
		// without a backend.
		setController(controller);
		// This runs after the base constructor has already derived friendlyName. With both names
		// null, the friendly name stays empty while the model name becomes Image-LDMR. An empty
		// model name stays empty.
		this.modelName = modelName != null ? modelName : "Image-LDMR";
	}
	public void setRelay(DmrPlayerBase relay) {
		relayTarget = relay;
	}
	public void setController(PlaybackController controller) {
		if (controller == null) {
			Logger.error("Image-LDMR", "Listener must not be null !");
			throw new NullPointerException();
		} else {
			relay = controller;
		}
	}
	@Override
	public int getPlayState() {
		return playState;
	}
	/**
	 * Only the state is real. Positions and durations are always reported as 0, so getPositionMs,
	 * getDurationMs, getPositionBytes and getContentLength always return 0.
	 */
	public int readTransportInfo(tm_int32_class_j currentState, tm_int64_class_j relativePositionInSeconds, tm_int64_class_j relativePositionInBytes, tm_int64_class_j mediaDurationInSeconds, tm_int64_class_j mediaDurationInBytes) {
		relativePositionInBytes.Value = 0;
		relativePositionInSeconds.Value = 0;
		mediaDurationInSeconds.Value = 0;
		mediaDurationInBytes.Value = 0;
		currentState.Value = playState;
		return 0; //OK
	}
	@Override
	protected void startEngine() {
		enable();
	}
	@Override
	protected void stopEngine() {
		disable();
	}
	
	@Override
	public void onTearDown() {
		relay.releaseBackend();
	}
	
	/**
	 * Resumes or pauses the backend and reports the resulting state and status.
	 */
	public int setPlaying(boolean playing) {
		// If the backend fails, playState keeps its old value, but the state and status events are
		// still sent with that old state.
		int result = -1;
		String invocation = "ERROR_OCCURED";
		if (playing){
			result = relay.resumeBackend();
			if (result == 0) {
				invocation = "OK";
				playState = 1; // playing
			}
			Logger.info("Image-LDMR", "Resume. Result=" + invocation);
		} else {
			result = relay.pauseBackend();
			if (result == 0) {
				invocation = "OK";
				playState = 3; // paused
			}
			Logger.info("Image-LDMR", "Pause. Result=" + invocation);
		}
		notifyState(playState);
		notifyStatus(getPlayState(),invocation);
		return result;
	}
	/**
	 * Opens the current entry in the backend and reports the resulting state, status and playinfo.
	 */
	public int startPlayback() {
		int result = -1;
		String invocation = "ERROR_OCCURED";
		// The backend gets a fresh entry built from the resolved url, which may be a local path,
		// and the current metadata. Reparsing that metadata can replace the url with one of its
		// res urls picked by the profile rules.
		final String playUrl = resolvePlayUrl();
		PlaylistEntry playbackEntry = new PlaylistEntry(playUrl, currentEntry.getMetadata());
		result = relay.openEntry(playbackEntry);
		if (result == 0) {
			invocation = "OK";
			playState = 1; // playing
		}
		Logger.info("Image-LDMR", "Play. Result=" + invocation);
		notifyState(playState);
		notifyStatus(getPlayState(),invocation);
		// Playinfo reports the current entry's url, not the resolved one handed to the backend.
		notifyPlayinfo(getPlayState(), currentEntry.getUrl(), currentEntry.getMetadata());
		return result;
	}
	/**
	 * Makes the next entry the current one. If playing, the backend is stopped and
	 * the new current entry is played.
	 */
	@Override
	public int nextTrack() {
		int result = -1;
		// The entry switches even if the stop below fails. nextEntry is not cleared, so the same
		// entry is both current and next until setNextPlayinfo is called again.
		currentEntry = nextEntry;
		// Only a playing player reopens the backend. When stopped, paused or transitioning, it
		// just moves to transitioning and returns 0 without opening anything.
		if (playState == 1) {
			result = relay.stopBackend();
			// If the stop fails, the state stays playing and the backend's error code is returned.
			if (result != 0) {
				notifyStatus(getPlayState(),"ERROR_OCCURRED");
			} else {
				// Both the stopped and the transitioning states are reported, in this order,
				// before the new entry is opened.
				playState = 0; // stopped
				notifyState(playState);
				playState = 2; // transitioning
				notifyState(playState);
				notifyStatus(getPlayState(),"OK");
				result = startPlayback();
			}
		} else {
			playState = 2; // transitioning
			notifyState(playState);
			notifyStatus(getPlayState(), "OK");
			result = 0;
		}
		return result;
	}
	/**
	 * Stops the backend and reports the resulting status.
	 */
	@Override
	public int stopPlayback() {
		int result = -1;
		String invocation = "ERROR_OCCURED";
		// Unlike the other commands, this sends only a status event and no state event. A failed
		// stop leaves playState unchanged.
		result = relay.stopBackend();
		if (result == 0) {
			invocation = "OK";
			playState = 0; // stopped
		}
		notifyStatus(getPlayState(), invocation);
		return result;
	}
	@Override
	public long getContentLength() {
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j positionMs = new tm_int64_class_j(0L);
		tm_int64_class_j positionBytes = new tm_int64_class_j(0L);
		tm_int64_class_j durationMs = new tm_int64_class_j(0L);
		tm_int64_class_j contentLength = new tm_int64_class_j(0L);
		readTransportInfo(state, positionMs, positionBytes, durationMs, contentLength);
		return contentLength.Value;
	}
	@Override
	public String getDeviceInfo() {
		tm_string_class_j descRef = new tm_string_class_j("");
		getDeviceDescription(descRef);
		return descRef.Value;
	}
	@Override
	public byte[] getIcon(int idx, int flags) {
		return null;
	}
	@Override
	public int getIconCount() {
		return 0;
	}
	@Override
	public int getIconHeight(int idx) {
		return 0;
	}
	@Override
	public String getIconMimeType(int idx) {
		return null;
	}
	@Override
	public String getIconUrl(int idx) {
		return null;
	}
	@Override
	public int getIconWidth(int idx) {
		return 0;
	}
	@Override
	public int getMaxVolumeDb() {
		tm_int32_class_j minDb = new tm_int32_class_j(0);
		tm_int32_class_j maxDb = new tm_int32_class_j(0);
		// The maximum is always 0. The minimum from the same call is -5120, that is -20 dB in
		// 1/256 dB units.
		readVolumeDbRange(minDb, maxDb);
		return maxDb.Value;
	}
	@Override
	public int getMinVolumeDb() {
		tm_int32_class_j minDb = new tm_int32_class_j(0);
		readVolumeDbRange(minDb, new tm_int32_class_j(0));
		return minDb.Value;
	}
	@Override
	public int getVolumeDb() {
		tm_int32_class_j dBRef = new tm_int32_class_j(0);
		readVolumeDb(dBRef);
		return dBRef.Value;
	}
	@Override
	public int getVolumePercent() {
		tm_int32_class_j level = new tm_int32_class_j(0);
		readVolumePercent(level);
		return level.Value;
	}
	@Override
	public int setVolumeDb(int dB) {
		return applyVolumeDb(dB);
	}
	@Override
	public int setVolumePercent(int level) {
		return applyVolumePercent(level);
	}
	@Override
	public boolean getMute() {
		tm_boolean_class_j mutedRef = new tm_boolean_class_j(false);
		readMute(mutedRef);
		return mutedRef.Value;
	}
	@Override
	public String[] getNextPlayinfo() {
		tm_string_class_j uriRef = new tm_string_class_j(null);
		tm_string_class_j metaRef = new tm_string_class_j(null);
		readNextPlayinfo(uriRef, metaRef);
		return new String[]{uriRef.Value, metaRef.Value};
	}
	@Override
	public String[] getPlayinfo() {
		tm_string_class_j uriRef = new tm_string_class_j(null);
		tm_string_class_j metaRef = new tm_string_class_j(null);
		readPlayinfo(uriRef, metaRef);
		return new String[]{uriRef.Value, metaRef.Value};
	}
	@Override
	public long getDurationMs() {
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j positionMs = new tm_int64_class_j(0L);
		tm_int64_class_j positionBytes = new tm_int64_class_j(0L);
		tm_int64_class_j durationMs = new tm_int64_class_j(0L);
		readTransportInfo(state, positionMs, positionBytes, durationMs, new tm_int64_class_j(0L));
		return durationMs.Value;
	}
	@Override
	public long getPositionBytes() {
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j positionMs = new tm_int64_class_j(0L);
		tm_int64_class_j positionBytes = new tm_int64_class_j(0L);
		readTransportInfo(state, positionMs, positionBytes, new tm_int64_class_j(0L), new tm_int64_class_j(0L));
		return positionBytes.Value;
	}
	@Override
	public long getPositionMs() {
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j positionMs = new tm_int64_class_j(0L);
		readTransportInfo(state, positionMs, new tm_int64_class_j(0L), new tm_int64_class_j(0L),
				new tm_int64_class_j(0L));
		return positionMs.Value;
	}
	@Override
	public String getProperty(String ctx, int propertyId) {
		// Properties are keyed by ctx alone; propertyId is ignored.
		return findProperty(ctx, propertyId);
	}
	@Override
	public String getProtocolInfo() {
		tm_string_class_j infoRef = new tm_string_class_j(null);
		readProtocolInfo(infoRef);
		return infoRef.Value;
	}
	@Override
	public String ioctl(String command) {
		tm_string_class_j resultRef = new tm_string_class_j(null);
		performIoctl(command, resultRef);
		return resultRef.Value;
	}
	@Override
	public int play() {
		return startPlayback();
	}
	@Override
	public int seekBytes(long t) {
		return performSeekBytes(t);
	}
	@Override
	public int seekTime(long t) {
		return performSeekTime(t);
	}
	@Override
	public int setMute(boolean val) {
		return applyMute(val);
	}
	@Override
	public int setNextPlayinfo(String playUrl, String playMetaData) {
		return setNextPlaylistEntry(playUrl, playMetaData);
	}
	@Override
	public int setPause(boolean paused) {
		return setPlaying(!paused);
	}
	@Override
	public int setPlayinfo(String playUrl, String playMetaData) {
		// 705 is returned when the entry is replaced while playing
		int ret = this.playState == 1 ? 705 : 0;
		// The entry is replaced in both cases. The backend is not reopened, so the new entry
		// reaches it only on the next play().
		setCurrentPlaylistEntry(playUrl, playMetaData);
		return ret;
	}
	@Override
	public int setProperty(String ctx, int propertyId, String value) {
		return updateProperty(ctx, propertyId, value);
	}
	@Override
	public int shutdown() {
		// Goes through release(): the engine is disabled first, then the backend is released.
		shutdownPlayer();
		return 0;
	}
	@Override
	public int skipToNext() {
		return nextTrack();
	}
	@Override
	public int skipToPrev() {
		return previousTrack();
	}
	@Override
	public int stop() {
		return stopPlayback();
	}
	/**
	 * Every event goes to this player first and then to the relay target, if one is set.
	 */
	private void notifyState(int playState) {
		eventState(playState);
		if (relayTarget != null)
			relayTarget.eventState(playState);
	}
	private void notifyStatus(int playState, String status) {
		eventStatus(playState, status);
		if (relayTarget != null)
			relayTarget.eventStatus(playState, status);
	}
	private void notifyPlayinfo(int playState, String playUrl, String playMetaData) {
		eventPlayinfo(playState, playUrl, playMetaData);
		if (relayTarget != null)
			relayTarget.eventPlayinfo(playState, playUrl, playMetaData);
	}
}
