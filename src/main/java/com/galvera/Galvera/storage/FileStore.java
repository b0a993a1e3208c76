/*
 * File helpers over java.io.File keyed by path strings, plus the root folder under the app's
 * internal files directory. copy and writeFile both go through the private write, which streams
 * into a new or truncated file in 8 KB chunks; readFile reads a whole file as UTF-8 text and gives
 * null on failure.
 */
package com.galvera.Galvera.storage;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.device.Log2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileStore {
	// the folder under the app's files that holds one folder per session
	public static String getRootDirectory() {
		return new File(AppContext.getContext().getFilesDir(), "galvera").getAbsolutePath();
	}

	public static File getFile(String path) {
		return new File(path);
	}

	public static boolean exists(String path) {
		return getFile(path).exists();
	}

	public static long getSize(String path) {
		return getFile(path).length();
	}

	public static boolean delete(String path) {
		return getFile(path).delete();
	}

	public static boolean createDirectory(String path) {
		// mkdirs also returns false when the directory already exists.
		return getFile(path).mkdirs();
	}

	public static void deleteDirectory(String path) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children go first because File.delete fails on a non-empty directory.
		File[] files = getFile(path).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file.getPath());
			}
		}
		delete(path);
	}

	public static void copy(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			write(in, to);
		} finally {
			in.close();
		}
	}

	// null when the file can't be read, logged when reportMissing
	public static String readFile(String path, boolean reportMissing) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			try {
				// The buffer is sized from the file's length and filled by readFully, which throws
				// EOFException if the file has shrunk, giving null.
				byte[] data = new byte[(int) getSize(path)];
				in.readFully(data);
				return new String(data, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			if (reportMissing) {
				Log2.error("Can't read " + path + ": " + e.getMessage());
			}
			return null;
		}
	}

	public static boolean writeFile(String path, String data) {
		try {
			write(new ByteArrayInputStream(data.getBytes("UTF-8")), path);
			return true;
		} catch (IOException e) {
			Log2.error("Can't write " + path + ": " + e.getMessage());
			return false;
		}
	}

	private static void write(InputStream in, String path) throws IOException {
		// FileOutputStream truncates an existing file, so write replaces its contents.
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
