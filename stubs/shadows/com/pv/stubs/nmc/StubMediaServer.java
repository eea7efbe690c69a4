/*
 * Browse, search and DIDL-Lite output are all built from metadata(), which reads only the file
 * system under root(), so the server's content follows the files at each call. Both NETWORK and
 * the device's own server share one static loopback socket. serve() picks the server whose path
 * prefix starts the request path and resolves the rest as an object id through that server's
 * file(). Ids are always checked through file(), which refuses "..", hidden files and anything
 * serves() rejects.
 */
package com.pv.stubs.nmc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for a media server that the NMC native library finds: one UPnP media server over a folder.
 * NETWORK is the server on the network, over the folder named by the system property stub.media
 * (default stubs/media); the device's own embedded server (com.pv.stubs.tms.StubLocalServer) is
 * one too. Containers are folders, items are files; metadata comes from the file (name, size,
 * date, MIME type from the extension, picture size, audio/video duration). Resources are served
 * by a loopback HTTP server. Object ids are "0" for the root and the path below the root
 * otherwise; a bookmark is "UDN,id". The files of a folder named "dtcp" are protected items: their
 * resource MIME type is application/x-dtcp1 with the file's type as its CONTENTFORMAT.
 */
public class StubMediaServer {
	public static final String UDN = "uuid:stub-media-server";
	public static final String NAME = "Stand-in Media Server";
	public static final StubMediaServer NETWORK = new StubMediaServer(UDN, "media");
	/** The device's own server while the NMC library runs it, null otherwise. */
	public static volatile StubMediaServer local;
	private static ServerSocket socket;
	final String udn, path;

	protected StubMediaServer(String udn, String path) {
		this.udn = udn;
		this.path = path;
	}

	/** The servers on the network: NETWORK and the device's own while it runs. */
	public static List<StubMediaServer> all() {
		List<StubMediaServer> servers = new ArrayList<StubMediaServer>();
		servers.add(NETWORK);
		if (local != null) {
			servers.add(local);
		}
		return servers;
	}

	/** The server of a bookmark ("UDN" or "UDN,id"), null for none. */
	public static StubMediaServer of(String bookmark) {
		for (StubMediaServer s : all()) {
			if (bookmark != null && (bookmark.equals(s.udn) || bookmark.startsWith(s.udn + ","))) {
				return s;
			}
		}
		return null;
	}

	public File root() {
		return new File(System.getProperty("stub.media", "stubs/media")).getAbsoluteFile();
	}

	public String name() {
		return NAME;
	}

	/** Whether the server offers this file or folder of its root. */
	protected boolean serves(File f) {
		return true;
	}

	/** The file of an object id, null when there is none. */
	public File file(String id) {
		if (id == null || id.contains("..")) {
			return null;
		}
		File f = id.equals("0") ? root() : new File(root(), id);
		return f.exists() && !f.isHidden() && serves(f) ? f : null;
	}

	public String id(File f) {
		String path = f.getAbsolutePath(), base = root().getPath();
		return path.equals(base) ? "0" : path.substring(base.length() + 1).replace(File.separatorChar, '/');
	}

	public static String parentId(String id) {
		if (id.equals("0")) {
			return null;
		}
		int slash = id.lastIndexOf('/');
		return slash < 0 ? "0" : id.substring(0, slash);
	}

	public String bookmark(String id) {
		return udn + "," + id;
	}

	/** The object id of a bookmark of this server ("UDN", "UDN,id" or "UDN,0"), null for any other. */
	public String idOf(String bookmark) {
		if (bookmark == null || !bookmark.startsWith(udn)) {
			return null;
		}
		String rest = bookmark.substring(udn.length());
		if (rest.isEmpty()) {
			return "0";
		}
		return rest.startsWith(",") && file(rest.substring(1)) != null ? rest.substring(1) : null;
	}

	/** Children of a container, ordered by the sort option ("+Title,-Date"); folders first by default. */
	public List<String> children(String id, String sort) {
		File dir = file(id);
		List<String> result = new ArrayList<String>();
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null) {
			return result;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : files) {
			if (!f.isHidden() && serves(f)) {
				result.add(id(f));
			}
		}
		sort(result, sort);
		return result;
	}

	/** Orders object ids by a sort option of comma-separated "+Key"/"-Key" metadata keys. */
	public void sort(List<String> ids, final String sort) {
		if (sort == null || sort.trim().isEmpty()) {
			return;
		}
		final String[] fields = sort.split(",");
		Collections.sort(ids, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				Map<String, List<String>> ma = metadata(a), mb = metadata(b);
				for (String field : fields) {
					field = field.trim();
					int sign = field.startsWith("-") ? -1 : 1;
					String key = field.replaceFirst("^[+-]", "");
					String va = first(ma, key), vb = first(mb, key);
					int c = va == null ? (vb == null ? 0 : 1) : vb == null ? -1 : compareValues(va, vb);
					if (c != 0) {
						return sign * c;
					}
				}
				return 0;
			}
		});
	}

	private static int compareValues(String a, String b) {
		try {
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	public static String first(Map<String, List<String>> md, String key) {
		for (Map.Entry<String, List<String>> e : md.entrySet()) {
			if (e.getKey().equalsIgnoreCase(key) && !e.getValue().isEmpty()) {
				return e.getValue().get(0);
			}
		}
		return null;
	}

	/** Items below a container whose metadata match every "key=value" clause of the criteria. */
	public List<String> search(String id, String criteria, String sort) {
		List<String> result = new ArrayList<String>();
		collect(id, criteria == null ? "" : criteria.trim(), result);
		sort(result, sort);
		return result;
	}

	private void collect(String id, String criteria, List<String> result) {
		for (String child : children(id, null)) {
			if (file(child).isDirectory()) {
				collect(child, criteria, result);
			} else if (matches(metadata(child), criteria)) {
				result.add(child);
			}
		}
	}

	private static boolean matches(Map<String, List<String>> md, String criteria) {
		if (criteria.isEmpty()) {
			return true;
		}
		for (String clause : criteria.split("(?i)\\s+and\\s+")) {
			int eq = clause.indexOf('=');
			String key = eq < 0 ? "Title" : clause.substring(0, eq).trim();
			String value = (eq < 0 ? clause : clause.substring(eq + 1)).trim().replaceAll("^\"|\"$", "");
			String actual = first(md, key);
			if (actual == null || (eq < 0 ? !actual.toLowerCase(Locale.US).contains(value.toLowerCase(Locale.US))
					: !actual.equalsIgnoreCase(value))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the extensions in this table map to a media MIME type. For example, "clip.MKV" or a
	 * name with no dot gives application/octet-stream, and mediaType then classes it as a plain
	 * "Item".
	 */
	public static String mimeType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "wav": return "audio/wav";
		case "mp3": return "audio/mpeg";
		case "m4a": return "audio/mp4";
		case "mp4": case "m4v": return "video/mp4";
		case "ts": return "video/mp2t";
		default: return "application/octet-stream";
		}
	}

	/** Protected (DTCP) items are the files of a folder named "dtcp". */
	public static boolean isProtected(File f) {
		return f.isFile() && f.getParentFile().getName().equals("dtcp");
	}

	/** "Image", "Audio", "Video" or "Item" from the MIME type. */
	public static String mediaType(String mime) {
		return mime.startsWith("image/") ? "Image" : mime.startsWith("audio/") ? "Audio"
				: mime.startsWith("video/") ? "Video" : "Item";
	}

	/** The metadata of an object by tm_nmc_mdkey keys, the device's own keys for the root. */
	public Map<String, List<String>> metadata(String id) {
		Map<String, List<String>> md = new LinkedHashMap<String, List<String>>();
		File f = file(id);
		if (f == null) {
			return md;
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		put(md, "Object@id", id);
		put(md, "Object@parentID", parentId(id));
		put(md, "PersistentBookmark", bookmark(id));
		put(md, "Date", iso.format(new Date(f.lastModified())));
		if (id.equals("0")) {
			put(md, "ObjectType", "Server");
			put(md, "ObjectClass", "object.container");
			put(md, "Title", name());
			putDevice(md);
		}
		if (f.isDirectory()) {
			if (!id.equals("0")) {
				put(md, "ObjectType", "Directory");
				put(md, "ObjectClass", "object.container.storageFolder");
				put(md, "Title", f.getName());
			}
			put(md, "Object@childCount", Integer.toString(children(id, null).size()));
			put(md, "Object@searchable", "true");
			return md;
		}
		String mime = mimeType(f.getName());
		String type = mediaType(mime);
		String name = f.getName();
		put(md, "ObjectType", type);
		put(md, "ObjectClass", type.equals("Image") ? "object.item.imageItem.photo" : type.equals("Audio")
				? "object.item.audioItem.musicTrack" : type.equals("Video") ? "object.item.videoItem" : "object.item");
		put(md, "Title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		put(md, "MediaType", type);
		put(md, "Resource.Count", "1");
		put(md, "Resource@URI", uri(id));
		// the items of a folder named "dtcp" are protected: DTCP-IP content, offered for move
		String resourceMime = isProtected(f) ? "application/x-dtcp1;CONTENTFORMAT=" + mime : mime;
		put(md, "Resource@ProtocolInfo", "http-get:*:" + resourceMime + ":*");
		put(md, "Resource@MIMEType", resourceMime);
		if (isProtected(f)) {
			put(md, "Resource@DtcpCanMove", "1");
			put(md, "Resource@DtcpCanCopy", "0");
		}
		put(md, "Resource@MediaType", type);
		put(md, "Resource@Size", Long.toString(f.length()));
		put(md, "Resource@CanByteSeek", "true");
		String resolution = MediaProbe.resolution(f);
		if (resolution != null) {
			put(md, "Resource@Resolution", resolution);
		}
		long millis = MediaProbe.durationMs(f);
		if (millis >= 0) {
			put(md, "Resource@Duration", String.format(Locale.US, "%d:%02d:%02d.%03d", millis / 3600000,
					millis / 60000 % 60, millis / 1000 % 60, millis % 1000));
		}
		return md;
	}

	/** Device keys; items of the server answer them too. */
	void putDevice(Map<String, List<String>> md) {
		put(md, "friendlyName", name());
		put(md, "UDN", udn);
		put(md, "manufacturer", "Stand-in");
		put(md, "modelName", "Folder server");
		put(md, "modelNumber", "1");
		put(md, "modelDescription", "Serves " + root());
		put(md, "isLocalDevice", Boolean.toString(this == local));
		put(md, "isRemoteDevice", "false");
		put(md, "isProxyServer", "false");
		put(md, "baseURL", baseUrl());
	}

	/** The device's address (URLBase): this server's own HTTP server, which no other device shares. */
	protected String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	static void put(Map<String, List<String>> md, String key, String value) {
		if (value != null) {
			List<String> values = md.get(key);
			if (values == null) {
				md.put(key, values = new ArrayList<String>());
			}
			values.add(value);
		}
	}

	/** DIDL-Lite of an object, built from its metadata. */
	public String didl(String id) {
		Map<String, List<String>> md = metadata(id);
		File f = file(id);
		boolean container = f != null && f.isDirectory();
		StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		// The root's parent id is null, so String.valueOf makes the root's parentID the text
		// "null". UPnP ContentDirectory gives the root container the parentID "-1".
		sb.append(container ? "<container" : "<item").append(" id=\"").append(xml(id)).append("\" parentID=\"")
				.append(xml(String.valueOf(parentId(id)))).append("\" restricted=\"1\">");
		sb.append("<dc:title>").append(xml(first(md, "Title"))).append("</dc:title>");
		sb.append("<upnp:class>").append(xml(first(md, "ObjectClass"))).append("</upnp:class>");
		sb.append("<dc:date>").append(xml(first(md, "Date"))).append("</dc:date>");
		if (!container && f != null) {
			sb.append("<res protocolInfo=\"").append(xml(first(md, "Resource@ProtocolInfo"))).append("\" size=\"")
					.append(f.length()).append('"');
			if (first(md, "Resource@Duration") != null) {
				sb.append(" duration=\"").append(first(md, "Resource@Duration")).append('"');
			}
			if (first(md, "Resource@Resolution") != null) {
				sb.append(" resolution=\"").append(first(md, "Resource@Resolution")).append('"');
			}
			sb.append('>').append(xml(uri(id))).append("</res>");
		}
		return sb.append(container ? "</container>" : "</item>").append("</DIDL-Lite>").toString();
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The loopback URL of an item's resource. */
	public String uri(String id) {
		try {
			return "http://127.0.0.1:" + port() + "/" + path + "/" + URLEncoder.encode(id, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The port of the loopback HTTP server, started on first use. */
	public static synchronized int port() {
		if (socket == null) {
			try {
				socket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							final Socket s = socket.accept();
							Thread worker = new Thread(new Runnable() {
								@Override
								public void run() {
									serve(s);
								}
							}, "stub-media-http");
							worker.setDaemon(true);
							worker.start();
						} catch (IOException e) {
							return;
						}
					}
				}
			}, "stub-media-server");
			t.setDaemon(true);
			t.start();
		}
		return socket.getLocalPort();
	}

	/** Answers GET and HEAD of /<server path>/<id>, with a "bytes=a-b" range. */
	static void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			String[] request = String.valueOf(in.readLine()).split(" ");
			String range = null;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				if (line.toLowerCase(Locale.US).startsWith("range:")) {
					range = line.substring(6).trim();
				}
			}
			File f = null;
			for (StubMediaServer server : all()) {
				String prefix = "/" + server.path + "/";
				if (request.length > 1 && request[1].startsWith(prefix)) {
					f = server.file(URLDecoder.decode(request[1].substring(prefix.length()), "UTF-8"));
				}
			}
			if (f == null || f.isDirectory()) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				long start = 0, end = f.length() - 1;
				// Only the "bytes=a-b" and "bytes=a-" forms are read. The HTTP suffix form
				// "bytes=-500" and a list such as "bytes=0-1,5-6" make parseLong throw, and the
				// catch closes the socket without sending a reply. A start past the end gives a
				// 206 with Content-Length 0; HTTP answers an unsatisfiable range with 416.
				if (range != null && range.startsWith("bytes=")) {
					String[] r = range.substring(6).split("-", 2);
					start = Long.parseLong(r[0].trim());
					if (r.length > 1 && !r[1].trim().isEmpty()) {
						end = Math.min(end, Long.parseLong(r[1].trim()));
					}
				}
				long length = Math.max(0, end - start + 1);
				String head = (range != null ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + f.length() + "\r\n"
						: "HTTP/1.1 200 OK\r\n") + "Content-Type: " + mimeType(f.getName()) + "\r\nContent-Length: " + length
						+ "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				// Any method other than HEAD is answered as a GET with the body. A real HTTP
				// server refuses methods it does not support.
				if (!"HEAD".equals(request[0])) {
					RandomAccessFile raf = new RandomAccessFile(f, "r");
					raf.seek(start);
					byte[] buf = new byte[8192];
					for (long left = length; left > 0; ) {
						int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
						if (n < 0) {
							break;
						}
						out.write(buf, 0, n);
						left -= n;
					}
					raf.close();
				}
			}
			out.flush();
			s.close();
		} catch (IOException | RuntimeException e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Reads a whole file, for downloads through the control point. */
	public static byte[] read(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
				off += n;
			}
			return data;
		} finally {
			in.close();
		}
	}
}
