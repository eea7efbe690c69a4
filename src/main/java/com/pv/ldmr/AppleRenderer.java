/*
 * Presents an AirPlay/AirTunes device as a DMR. The Backend is handed to the DmrPlayer base as its
 * PlaybackController; it owns one PVPlayer of the Apple renderer type and at most one AirTunes
 * client on the device's host. addDevice and the update methods store the host and ports, and each
 * AirTunes change re-points that client. setUri drops one service and returns the sum of the
 * remaining ports. Completion and errors come back as stopped-state events through the owner.
 */
package com.pv.ldmr;

import android.content.Context;

import com.pv.pvplayerservice.PVPlayer;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.utils.Logger;

/**
 * A DMR for an AirPlay/AirTunes device found over mDNS. The items the control point sends it are
 * played through a {@link PVPlayer} of the Apple renderer type, which streams to the device.
 */
public class AppleRenderer extends DmrPlayer {
	private static final String TAG = "Apple-LDMR";
	private static final String AIRTUNES_SERVICE = "_raop._tcp.local.";
	private static final String AIRPLAY_SERVICE = "_airplay._tcp.local.";
	/**
	 * Announces HTTP-GET of MP3, MP4, WAV and L16 audio only.
	 */
	private static final String PROTOCOL_INFO = "http-get:*:audio/mpeg:*,http-get:*:audio/mp3:*,http-get:*:audio/mp4:*," +
			"http-get:*:audio/x-wav:*,http-get:*:audio/wav:*,http-get:*:audio/L16:*";

	private final Backend backend;
	private String host;
	private int airTunesPort;
	private int airPlayPort;
	private boolean encrypted;

	public AppleRenderer(Context context, String model, String name) {
		this(new Backend(context), model, name);
	}

	/**
	 * The same Backend is passed to super() and kept here. Its owner link is set right after,
	 * before any player exists to raise callbacks.
	 */
	private AppleRenderer(Backend backend, String model, String name) {
		super(backend, model, name, PROTOCOL_INFO);
		this.backend = backend;
		backend.owner = this;
	}

	/**
	 * Gives the device's address and service ports; the AirTunes client is added when it has a port.
	 */
	public void addDevice(String host, int airTunesPort, int airPlayPort, boolean encrypted) {
		// The host must be stored before updateAirTunesPort, because that call connects the client
		// to the stored host.
		this.host = host;
		this.airPlayPort = airPlayPort;
		updateAirTunesPort(airTunesPort, encrypted);
	}

	public void updateAirPlayPort(int port) {
		airPlayPort = port;
	}

	public void updateAirTunesPort(int port, boolean encrypted) {
		this.airTunesPort = port;
		this.encrypted = encrypted;
		// Port 0 means the AirTunes service is gone, so the client is only removed. Any other port
		// replaces the client with one for the current host.
		backend.connect(port != 0 ? host : null);
	}

	/**
	 * Drops the service of the given type; returns the ports still served, 0 when none is left.
	 */
	@Override
	public int setUri(String serviceType) {
		// E.g. with ports 5000 and 7000, dropping AirTunes disconnects the client and returns
		// 7000; dropping AirPlay after that returns 0. An unknown service type changes nothing and
		// returns the current sum.
		if (AIRTUNES_SERVICE.equals(serviceType)) {
			updateAirTunesPort(0, encrypted);
		} else if (AIRPLAY_SERVICE.equals(serviceType)) {
			updateAirPlayPort(0);
		}
		return airTunesPort + airPlayPort;
	}

	@Override
	public int readTransportInfo(tm_int32_class_j currentState, tm_int64_class_j relativePositionInSeconds, tm_int64_class_j relativePositionInBytes, tm_int64_class_j mediaDurationInSeconds, tm_int64_class_j mediaDurationInBytes) {
		// The base fills every output first. When a player exists, its position and duration
		// overwrite the seconds fields, and the result is always 0.
		super.readTransportInfo(currentState, relativePositionInSeconds, relativePositionInBytes, mediaDurationInSeconds, mediaDurationInBytes);
		if (backend.player != null) {
			relativePositionInSeconds.Value = backend.player.getCurrentPosition();
			mediaDurationInSeconds.Value = backend.player.getDuration();
		}
		return 0;
	}

	/**
	 * Plays the entries on a PVPlayer streaming to the device's AirTunes client.
	 */
	private static class Backend implements PlaybackController, PVPlayer.OnPlaybackCompletionListener, PVPlayer.OnErrorEventListener {
		private final Context context;
		private AppleRenderer owner;
		private PVPlayer player;
		/**
		 * -1 whenever no AirTunes client is attached.
		 */
		private int clientId = -1;

		Backend(Context context) {
			this.context = context;
		}

		void connect(String host) {
			// Creates the player on the first call and registers this backend for completion and
			// error events. If creation fails, nothing else happens and openEntry keeps refusing.
			if (player == null) {
				player = PVPlayer.create(context, PVPlayer.RENDERER_TYPE_APPLE);
				if (player == null) {
					Logger.error(TAG, "AirTunes player is not available");
					return;
				}
				player.setOnPlaybackCompletionListener(this);
				player.setOnErrorEventListener(this);
			}
			try {
				// The old client is removed before a new one is added, so at most one exists, and
				// a null host only removes. If addClient throws, clientId stays -1 until a later
				// connect succeeds.
				if (clientId >= 0) {
					player.removeClient(clientId);
					clientId = -1;
				}
				if (host != null) {
					clientId = player.addClient(host, 2, 2000);
				}
			} catch (RuntimeException e) {
				Logger.error(TAG, "AirTunes client for " + host + " failed: " + e);
			}
		}

		@Override
		public int openEntry(PlaylistEntry entry) {
			// Refuses without a player or a client. Otherwise it resets the player and runs
			// setDataSource, prepare and start in that order on the calling thread; any exception
			// gives -1.
			if (player == null || clientId < 0) {
				return -1;
			}
			try {
				player.reset();
				player.setDataSource(entry.getUrl());
				player.prepare();
				player.start();
				return 0;
			} catch (Exception e) {
				Logger.error(TAG, "Play failed: " + e);
				return -1;
			}
		}

		@Override
		public int resumeBackend() {
			// The player is not null-checked here, so a missing player raises
			// NullPointerException, which the catch turns into -1; the same holds for
			// pauseBackend.
			try {
				player.start();
				return 0;
			} catch (Exception e) {
				return -1;
			}
		}

		@Override
		public int pauseBackend() {
			try {
				player.pause();
				return 0;
			} catch (Exception e) {
				return -1;
			}
		}

		@Override
		public int stopBackend() {
			try {
				// With no player, stop counts as success.
				if (player != null) {
					player.stop();
				}
				return 0;
			} catch (Exception e) {
				return -1;
			}
		}

		@Override
		public void releaseBackend() {
			if (player != null) {
				// connect(null) removes the AirTunes client before the player is released.
				// Clearing the field makes the next connect create a new player.
				connect(null);
				player.release();
				player = null;
			}
		}

		@Override
		public void onPlaybackCompleted(PVPlayer mp) {
			owner.playState = 0; // stopped
			// Completion pushes state 0 to the owner through eventState.
			owner.eventState(owner.playState);
		}

		@Override
		public void onErrorEventReceived(PVPlayer mp, int what, int value) {
			Logger.error(TAG, "AirTunes error " + what + ", " + value);
			// An error is first reported as the stopped state, then as a status event carrying
			// ERROR_OCCURRED.
			owner.playState = 0; // stopped
			owner.eventState(owner.playState);
			owner.eventStatus(owner.playState, "ERROR_OCCURRED");
		}
	}
}
