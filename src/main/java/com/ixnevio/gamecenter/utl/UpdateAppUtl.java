/*
 * File helpers for the update flow: a saved version text read and written as UTF-8, and downloads
 * streamed to disk through copyFile, which creates the parent folders and closes the stream it is
 * given.
 */
package com.ixnevio.gamecenter.utl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UpdateAppUtl {

	/** The saved version text, or "" when there is none. */
	public static String readSaveVer(String file) {
		try {
			InputStream in = new FileInputStream(file);
			// The buffer is sized to the file's length; a missing file throws earlier, in
			// FileInputStream, and so gives an empty string.
			byte[] data = new byte[(int) new File(file).length()];
			int read = in.read(data);
			in.close();
			// Only the bytes that one read returned are decoded, and Math.max turns an
			// end-of-stream -1 into an empty string.
			return new String(data, 0, Math.max(read, 0), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static void writeSaveVer(String file, String ver) {
		writeSaveUpdata(file, ver);
	}

	public static void writeSaveUpdata(String file, String text) {
		try {
			new File(file).getParentFile().mkdirs();
			// Existing contents are replaced, not appended to.
			FileOutputStream out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Downloads url to file; returns whether it did. */
	public static boolean downfile(Context context, String url, String file) {
		try {
			// Any IOException, whether from a malformed URL, the connection or the write, gives
			// false.
			return copyFile(new URL(url).openStream(), file, true);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Copies the stream into file, making its folders; an existing file is kept unless overwrite. */
	public static boolean copyFile(InputStream in, String file, boolean overwrite)
			throws IOException {
		File target = new File(file);
		// With overwrite false, an existing file is left untouched and the stream is still closed,
		// so the caller never has to close it.
		if (target.exists() && !overwrite) {
			in.close();
			return false;
		}
		// Missing folders on the path are created before the file is written.
		target.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		out.close();
		in.close();
		return true;
	}
}
