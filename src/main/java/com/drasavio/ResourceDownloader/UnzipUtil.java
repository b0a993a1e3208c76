/*
 * Extracts every entry of the zip archive at zipFile into the location directory, keeping each
 * entry's relative path. The constructor only stores the two paths; unzip does all the work,
 * opening the archive anew on each call and closing it in a finally block.
 */
package com.drasavio.ResourceDownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {
	private String zipFile;
	private String location;

	public UnzipUtil(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipFile zipfile = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> e = zipfile.entries();
			// One 8 KB buffer is shared by the copies of all entries.
			byte[] buffer = new byte[8192];
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				File outputFile = new File(location, entry.getName());
				if (entry.isDirectory()) {
					outputFile.mkdirs();
					continue;
				}
				// Parent folders are made first because an archive need not list a directory entry
				// before the files inside it.
				outputFile.getParentFile().mkdirs();

				InputStream inputStream = zipfile.getInputStream(entry);
				OutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(outputFile));
				int count;
				while ((count = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, count);
				}
				outputStream.close();
				inputStream.close();
			}
		} finally {
			zipfile.close();
		}
	}
}
