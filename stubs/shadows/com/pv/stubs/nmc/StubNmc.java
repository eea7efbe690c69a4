/*
 * Holds the shared state that the shadow control points read and change: ioctl settings in a map
 * guarded by its own lock, handles counted up from 1, and one daemon thread that runs posted event
 * callbacks in order.
 */
package com.pv.stubs.nmc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the NMC native library's own state: whether it runs, the settings given through
 * ioctl commands, the context handles, and the thread on which it delivers its events.
 */
public final class StubNmc {
	static volatile boolean running;
	/** Settings by ioctl name ("SetNMCMode" -> "Standalone"), read back by the Get commands. */
	static final Map<String, String> settings = new HashMap<String, String>();
	private static final AtomicInteger handles = new AtomicInteger();
	private static final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "nmc-events");
			t.setDaemon(true);
			return t;
		}
	});

	private StubNmc() {}

	/** Forgets the renderers and contexts a test before left behind, as a new process of the library would. */
	public static void reset() {
		ShadowDmrCp.locals.clear();
		ShadowDmrCp.contexts.clear();
		ShadowDmrCp.remote.queue.clear();
		ShadowDmrCp.remote.playIndex = -1;
		ShadowDmrCp.remote.state = 6;
	}

	static int newHandle() {
		return handles.incrementAndGet();
	}

	/** Runs an event callback on the library's event thread, as native code does. */
	public static void post(Runnable event) {
		events.execute(event);
	}

	/** Runs a delivery once the calling thread waits for it (or after 200 ms), like a network answer. */
	static void answer(final Thread caller, final Runnable delivery) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				long end = System.nanoTime() + 200000000L;
				while (caller.getState() == Thread.State.RUNNABLE && System.nanoTime() < end) {
					Thread.yield();
				}
				delivery.run();
			}
		}, "nmc-answer");
		t.setDaemon(true);
		t.start();
	}

	/** Answers the library-wide ioctl commands; returns null for a command it does not know. */
	static Integer ioctl(String command, com.pv.types.tm_string_class_j out) {
		String[] parts = command.trim().split("\\s+", 2);
		String name = parts[0], arg = parts.length > 1 ? parts[1] : "";
		synchronized (settings) {
			if (name.startsWith("Set")) {
				settings.put(name, arg);
				return 0;
			}
			if (name.equals("GetNMCState")) {
				String mode = settings.get("SetNMCMode");
				if (out != null) {
					out.Value = mode != null ? mode : "";
				}
				return mode != null ? 0 : com.pv.nmc.tm_nmc_common_j.CP_ERR_NOT_AVAILABLE;
			}
		}
		if (name.equals("CheckNetworkInterfaces")) {
			return 0;
		}
		return null;
	}
}
