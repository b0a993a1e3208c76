package com.galvera.Galvera.session;

import com.galvera.external.iso.IsoFile;

import java.io.IOException;

// an MP4 file opened by path
public class Mp4File extends IsoFile {
	public Mp4File(String path) throws IOException {
		super(path);
	}
}
