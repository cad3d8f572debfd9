/*
 * Deletes a file or folder tree depth-first, because File.delete refuses a non-empty folder; a
 * child that fails to delete shows only as the top delete failing.
 */
package com.ixnevio.gamecenter.utl;

import java.io.File;

public class FileOperationUtil {

	/** Deletes the folder and all that it holds. */
	public static boolean deleteDirectory(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
