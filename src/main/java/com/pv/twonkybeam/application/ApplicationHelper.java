/*
 * Supplies an id for this installation. On first use it reads the id from the file in the app's
 * private files folder. If the file is missing, it creates a random UUID and writes it there. The
 * result is cached per instance, and the synchronized getter keeps two threads on one instance
 * from both creating an id.
 */
package com.pv.twonkybeam.application;

import android.content.Context;

import com.pv.twonkybeam.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Holds the installation id: made once on first use and kept in the file "installation". It is
 * empty when it can be neither read nor written, which the activities report as an install error.
 */
public class ApplicationHelper {
	private static final String TAG = ApplicationHelper.class.getSimpleName();
	private static final String FILE_NAME = "installation";

	private final Context context;
	private String installationId;

	public ApplicationHelper(Context context) {
		this.context = context;
	}

	public synchronized String getInstallationId() {
		// The cache test is for null only, so an empty id from a failed read or write is also
		// cached and not retried by this instance.
		if (installationId == null) {
			installationId = readOrCreate(new File(context.getFilesDir(), FILE_NAME));
		}
		return installationId;
	}

	private static String readOrCreate(File file) {
		try {
			if (file.exists()) {
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					// readUTF matches the length-prefixed format that writeUTF below produces.
					return in.readUTF();
				} finally {
					in.close();
				}
			}
			// A random UUID string has 36 characters, and later runs reuse it from the file.
			String id = UUID.randomUUID().toString();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeUTF(id);
			} finally {
				out.close();
			}
			return id;
		} catch (IOException e) {
			Logger.error(TAG, "Installation id not available: " + e);
			// Returns an empty string, not null, so callers can test the id with an emptiness
			// check.
			return "";
		}
	}
}
