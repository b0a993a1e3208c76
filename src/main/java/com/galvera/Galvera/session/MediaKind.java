package com.galvera.Galvera.session;

import java.util.Locale;

public enum MediaKind {
	SCREEN("mp4", true), SCREEN_TRIMMED("mp4", false), SCREEN_TRIM_TMP("mp4", false),
	MICROPHONE("m4a", true), MICROPHONE_TRIM_TMP("m4a", false);

	public final String extension;
	// the kind's file is the encoder's raw file, or is produced from the recording
	public final boolean requiresExtraction;

	private MediaKind(String extension, boolean requiresExtraction) {
		this.extension = extension;
		this.requiresExtraction = requiresExtraction;
	}

	// the raw file's name, as the encoder writes it: Screen-0.mp4
	public String getFileName() {
		String name = name().replaceAll("_", "-").toLowerCase(Locale.ENGLISH);
		return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1) + "-0." + extension;
	}
}
