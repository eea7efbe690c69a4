package com.pv.stubs.nmc;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Part of the media server stand-in (StubMediaServer): reads picture size and play time from the
 * headers of PNG, WAV and MP4 files, as the native library's metadata extraction would.
 */
final class MediaProbe {
	private MediaProbe() {}

	/** "WxH" of a PNG picture, null for other files. */
	static String resolution(File f) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			byte[] sig = new byte[16];
			in.readFully(sig);
			if (sig[1] == 'P' && sig[2] == 'N' && sig[3] == 'G' && sig[12] == 'I' && sig[13] == 'H') {
				return in.readInt() + "x" + in.readInt();
			}
		} catch (IOException e) {
			// not a picture this probe reads
		}
		return null;
	}

	/** Play time in ms of a WAV (data size / byte rate) or MP4 (mvhd duration / time scale) file, -1 else. */
	static long durationMs(File f) {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			byte[] head = new byte[12];
			raf.readFully(head);
			String riff = new String(head, 0, 4, "ISO-8859-1");
			if (riff.equals("RIFF") && new String(head, 8, 4, "ISO-8859-1").equals("WAVE")) {
				long byteRate = 0;
				while (raf.getFilePointer() + 8 <= raf.length()) {
					byte[] id = new byte[4];
					raf.readFully(id);
					long size = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
					String chunk = new String(id, "ISO-8859-1");
					if (chunk.equals("fmt ")) {
						raf.skipBytes(8);
						byteRate = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
						raf.seek(raf.getFilePointer() + size - 12);
					} else if (chunk.equals("data")) {
						return byteRate > 0 ? size * 1000 / byteRate : -1;
					} else {
						raf.seek(raf.getFilePointer() + size);
					}
				}
			}
			return mp4Duration(raf, 0, raf.length());
		} catch (IOException e) {
			return -1;
		}
	}

	private static long mp4Duration(RandomAccessFile raf, long from, long to) throws IOException {
		for (long pos = from; pos + 8 <= to; ) {
			raf.seek(pos);
			long size = raf.readInt() & 0xffffffffL;
			byte[] type = new byte[4];
			raf.readFully(type);
			String box = new String(type, "ISO-8859-1");
			// A size field of 1 (a 64-bit size follows) or 0 (the box runs to the end of the file)
			// is allowed by the MP4 format, but here it ends the probe with -1.
			if (size < 8) {
				return -1;
			}
			if (box.equals("moov")) {
				return mp4Duration(raf, pos + 8, pos + size);
			}
			if (box.equals("mvhd")) {
				int version = raf.readInt() >>> 24;
				raf.skipBytes(version == 1 ? 16 : 8);
				long scale = raf.readInt() & 0xffffffffL;
				long duration = version == 1 ? raf.readLong() : raf.readInt() & 0xffffffffL;
				return scale > 0 ? duration * 1000 / scale : -1;
			}
			pos += size;
		}
		return -1;
	}
}
