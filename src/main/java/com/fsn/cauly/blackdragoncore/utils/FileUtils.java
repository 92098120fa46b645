/*
 * Helpers that create directories, check whether a path exists, split off a parent path and read a
 * whole file as UTF-8 text. Failures come back as false or null.
 */
package com.fsn.cauly.blackdragoncore.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
	/**
	 * Returns true unless an exception is thrown; the result of mkdirs, such as false for an
	 * existing directory, is ignored.
	 */
	public static boolean createDirectory(String path) {
		try {
			File f = new File(path);
			f.mkdirs();
			return true;

		} catch (Throwable t) {
		}
		return false;
	}

	public static boolean exists(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);

		return file.exists();
	}

	/**
	 * Only '/' counts as a separator: "/a/b/c.txt" gives "/a/b", and "c.txt" gives "".
	 */
	public static String getParentPath(String path) {
		int lastSlashPosition = path.lastIndexOf('/');
		if (lastSlashPosition == -1) {
			return "";
		} else {
			return path.substring(0, lastSlashPosition);
		}
	}

	public static String readText(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The buffer is sized to the file length and filled by a single read call.
			byte[] buffer = new byte[(int) file.length()];
			fis.read(buffer);
			fis.close();
			return new String(buffer, "UTF-8");
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				if (fis != null)
					fis.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String readTextFromPath(String path) {
		File file = new File(path);
		return readText(file);
	}
}
