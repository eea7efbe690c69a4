/*
 * Runs one loopback HttpServer at a time: start() creates it and registers it as
 * StubMediaServer.local, and stop() clears both. Options are two defaults overlaid by the UTF-16
 * ini file, RPCs are answered under one lock, and paths under /share/ return the named file
 * itself. Changing friendlyname or contentdir to a new value sets the flag that info_status
 * reports. The flag stays set until restart, which also posts the started callback and the server
 * announcement on the event thread. get_idle_time counts whole seconds since the last other RPC.
 */
package com.pv.stubs.tms;

import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_twonkyLibStatusListenerInterface;
import com.pv.stubs.nmc.ShadowDmsCp;
import com.pv.stubs.nmc.StubMediaServer;
import com.pv.stubs.nmc.StubNmc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RPC interface of the embedded media server that the NMC library starts: a
 * loopback HTTP endpoint that answers the RPC names TMSManager sends (/rpc/get_option, set_option,
 * info_status, restart, rescan, stream_active, get_idle_time, report_statistics_now,
 * share_local_file, whose files it then serves; /nmc/rpc/get_item_path), keeps the options in
 * memory (first read from the server's ini file, which the app writes before the start) and names
 * its port in db.info ("sp:port") in the app's data folder, where the server writes it; after a
 * restart the library reports itself started again. The NMC start (ShadowNmcCommon.nativeInit)
 * starts it; while it runs, the control point finds it as the device's own media server
 * (StubLocalServer).
 */
public class StubTmsServer implements HttpHandler {

	/** Options whose change the server applies only after a restart. */
	private static final String[] RESTART_OPTIONS = { "friendlyname", "contentdir" };

	private static StubTmsServer running;

	final HttpServer http;

	private final Map<String, String> options = new HashMap<String, String>();

	private boolean restartPending;

	private int scans;

	private long lastRequest = System.nanoTime();

	private StubTmsServer(File dataDir, File iniFile) throws IOException {
		options.put("clientautoenable", "0");
		options.put("enablereporting", "0");
		if (iniFile != null && iniFile.isFile()) {
			for (String line : new String(java.nio.file.Files.readAllBytes(iniFile.toPath()), StandardCharsets.UTF_16).split("\r?\n")) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#"))
					options.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.start();
		FileWriter dbInfo = new FileWriter(new File(dataDir, "db.info"));
		dbInfo.write("sp:" + http.getAddress().getPort() + "\n");
		dbInfo.close();
	}

	/** Starts the server for an app whose data folder is dataDir with the settings of iniFile (once). */
	public static synchronized void start(File dataDir, File iniFile) throws IOException {
		if (running == null) {
			running = new StubTmsServer(dataDir, iniFile);
			StubMediaServer.local = new StubLocalServer(running);
		}
	}

	public static synchronized void stop() {
		if (running != null)
			running.http.stop(0);
		running = null;
		StubMediaServer.local = null;
	}

	/** An option's value, as the server itself reads it. */
	synchronized String get(String key) {
		return options.get(key);
	}

	/** The server's current value of an option, as get_option answers it. */
	public static synchronized String option(String key) {
		return running == null ? null : running.rpc("get_option", key);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		query = query == null ? "" : URLDecoder.decode(query, "UTF-8");
		if (path.startsWith("/share/") && new File(path.substring(6)).isFile()) {
			exchange.sendResponseHeaders(200, new File(path.substring(6)).length());
			OutputStream out = exchange.getResponseBody();
			java.nio.file.Files.copy(new File(path.substring(6)).toPath(), out);
			out.close();
			return;
		}
		String answer = path.startsWith("/nmc/rpc/") ? nmcRpc(path.substring(9), query) : path.startsWith("/rpc/") ? rpc(path.substring(5), query) : null;
		byte[] body = (answer == null ? "unknown command" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String rpc(String name, String query) {
		long idleSeconds = (System.nanoTime() - lastRequest) / 1000000000L;
		if (!name.equals("get_idle_time"))
			lastRequest = System.nanoTime();
		if (name.equals("get_option"))
			return options.containsKey(query) ? options.get(query) : "";
		if (name.equals("set_option")) {
			int eq = query.indexOf('=');
			if (eq < 0)
				return null;
			String key = query.substring(0, eq), value = query.substring(eq + 1);
			for (String option : RESTART_OPTIONS)
				restartPending |= option.equals(key) && !value.equals(options.get(key));
			options.put(key, value);
			return value;
		}
		if (name.equals("info_status"))
			return "version:stub\nrestartpending:" + (restartPending ? 1 : 0) + "\nscans:" + scans + "\n";
		if (name.equals("restart")) {
			restartPending = false;
			// the library reports itself started again once its server is back up
			StubNmc.post(new Runnable() {
				@Override
				public void run() {
					tm_nmc_common_j.twonkyLibListenerCallback(tm_nmc_twonkyLibStatusListenerInterface.TWONKYLIB_STARTED);
					ShadowDmsCp.announce();
				}
			});
			return "ok";
		}
		if (name.equals("rescan")) {
			scans++;
			return "ok";
		}
		if (name.equals("stream_active"))
			return "SA:0";
		if (name.equals("get_idle_time"))
			return "CDS idle time: " + idleSeconds + (idleSeconds >= 180 ? " (sleep mode)" : "");
		if (name.equals("report_statistics_now"))
			return "enablereporting:" + options.get("enablereporting");
		if (name.equals("share_local_file")) {
			String file = query.replaceFirst("^file://", "");
			return new File(file).isFile() ? "http://127.0.0.1:" + http.getAddress().getPort() + "/share" + file : null;
		}
		return null;
	}

	private String nmcRpc(String name, String query) {
		if (!name.equals("get_item_path") || !query.startsWith("server="))
			return null;
		StubMediaServer server = StubMediaServer.of(query.substring(7));
		File f = server == null ? null : server.file(server.idOf(query.substring(7)));
		return f == null ? "" : f.getAbsolutePath();
	}
}
