package com.pv.stubs.drm;

import android.os.Bundle;

import com.pv.playready.PVPlayReadyUtilityBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PlayReady utility of libpvpcsplayer (PVPlayReadyUtilityBase's natives). The
 * environment, sessions and parameters are set up; every licence acquisition (ProcessInitiators)
 * is refused by the licence server with PVErrDrmServerError (-48) and HTTP 403. Command results
 * come back from another thread through postEvent, as the native callback does.
 */
@Implements(PVPlayReadyUtilityBase.class)
public class ShadowPVPlayReadyUtilityBase {
	private static final AtomicInteger ids = new AtomicInteger();

	@RealObject
	private PVPlayReadyUtilityBase real;

	@Implementation
	protected int nativeInitPlayreadyEnv(Object context, Object weakRef, String applicationId) {
		return 1;
	}

	@Implementation
	protected int nativeCreatePVPlayReadyUtility(Object context, Object weakRef, String logCfg, String logFile) {
		return 1;
	}

	@Implementation
	protected int nativeDeletePVPlayReadyUtility() {
		return 1;
	}

	@Implementation
	protected int nativeConnect() {
		return ids.incrementAndGet();
	}

	@Implementation
	protected int nativeDisconnect(int sessionId) {
		return 1;
	}

	@Implementation
	protected int nativeSetParametersSync(Bundle in, int timeoutMsec, Bundle out) {
		return 1;
	}

	@Implementation
	protected int nativeInit(int sessionId, Object commandContext) {
		return answer(1, commandContext, null);
	}

	@Implementation
	protected int nativeProcessInitiators(byte[] packet, int size, int sessionId, Bundle metaData, int count, Object commandContext) {
		Bundle reply = new Bundle();
		reply.putString(PVPlayReadyUtilityBase.PV_PRU_TAG_HTTPRESPONSECODE, "403");
		return answer(-48, commandContext, reply);
	}

	/** Posts the command's completion once the caller waits for it (or after 200 ms). */
	private int answer(final int status, final Object commandContext, final Bundle reply) {
		final int id = ids.incrementAndGet();
		final Thread caller = Thread.currentThread();
		new Thread(new Runnable() {
			@Override
			public void run() {
				long end = System.nanoTime() + 200000000L;
				// The completion waits until the calling thread leaves RUNNABLE (blocked, waiting
				// or sleeping, as when it waits for this result) or until 200 ms (200000000 ns)
				// have passed. A caller that keeps running gets the event at the 200 ms limit.
				while (caller.getState() == Thread.State.RUNNABLE && System.nanoTime() < end) {
					Thread.yield();
				}
				PVPlayReadyUtilityBase.postEvent(real, status, id, commandContext, reply);
			}
		}, "playready-events").start();
		return id;
	}
}
