/*
 * Serves a file only when the first shared folder containing its path admits its type by that
 * entry's letter, and serves a folder when something under it is served or it is the root. root()
 * climbs parent folders until one holds every shared folder: /s/a/x and /s/b give /s.
 */
package com.pv.stubs.tms;

import com.pv.stubs.nmc.StubMediaServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the embedded media server as the NMC library's control point finds it: the device's
 * own media server (isLocalDevice), a StubMediaServer over the device's storage (the folder that
 * holds the shared folders) that offers the media files of the folders of the server's "contentdir"
 * option ("+A|/path,+M|/path,...", the external storage when it is empty) of the media types of each
 * folder's letter (A all, M music, V videos, P photos; m, v, p all but that type) and the folders
 * that hold them, under the server's "friendlyname". The server's other share options
 * (mediatypefilter, clientautoenable) govern what other devices of the network get; the device's
 * own control point is not one of them. Its address (baseURL) is the embedded server's own endpoint.
 */
final class StubLocalServer extends StubMediaServer {
	static final String UDN = "uuid:stub-local-server";

	private final StubTmsServer server;

	StubLocalServer(StubTmsServer server) {
		super(UDN, "local");
		this.server = server;
	}

	/** The folder that holds every shared folder (the device's storage). */
	@Override
	public File root() {
		File root = null;
		for (String dir : dirs()) {
			File f = new File(dir.substring(3)).getAbsoluteFile();
			for (root = root == null ? f : root; !f.getPath().startsWith(root.getPath() + File.separator) && !f.equals(root); ) {
				root = root.getParentFile();
			}
		}
		return root;
	}

	/** The shared folders, "+letter|path" each. */
	private List<String> dirs() {
		String option = server.get("contentdir");
		List<String> dirs = new ArrayList<String>();
		for (String entry : (option == null || option.trim().isEmpty() ? "+A|" + android.os.Environment.getExternalStorageDirectory() : option).split(",")) {
			if (entry.trim().length() > 3 && entry.trim().charAt(0) == '+' && entry.trim().charAt(2) == '|') {
				dirs.add(entry.trim());
			}
		}
		return dirs;
	}

	/** The embedded server's endpoint: the device's own address, apart from the network server's. */
	@Override
	protected String baseUrl() {
		return "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
	}

	@Override
	public String name() {
		String name = server.get("friendlyname");
		return name == null || name.isEmpty() ? android.os.Build.MODEL : name;
	}

	/** A media file of a type that its shared folder shares, or a folder that holds one (and the root). */
	@Override
	protected boolean serves(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (!files[i].isHidden() && serves(files[i])) {
					return true;
				}
			}
			return f.equals(root());
		}
		String type = mediaType(mimeType(f.getName())), path = f.getAbsolutePath();
		for (String entry : dirs()) {
			if (path.startsWith(new File(entry.substring(3)).getAbsolutePath() + File.separator)) {
				return shares(entry.charAt(1), type);
			}
		}
		return false;
	}

	private static boolean shares(char letter, String type) {
		char own = type.equals("Audio") ? 'M' : type.equals("Video") ? 'V' : type.equals("Image") ? 'P' : 0;
		return own != 0 && (letter == 'A' || letter == own || Character.isLowerCase(letter) && Character.toUpperCase(letter) != own);
	}
}
