/*
 * Runs on an AsyncTask: doInBackground reads the session's screen recording with mp4parser, keeps
 * only the tracks whose handler matches the requested kind and writes them with TrimTask.write,
 * returning null or the failure. onPostExecute then calls onReady with the output path or onFailed
 * with that exception.
 */
package com.galvera.Galvera.session;

import android.os.AsyncTask;

import com.galvera.Galvera.device.Log2;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileNotFoundException;

// produces a kind's raw file from the session's recording: its audio track for m4a, its video for mp4
final class FileRequest extends AsyncTask<Void, Void, Exception> {
	private final MediaKind kind;
	private final String recordingPath;
	private final String outputPath;
	private final FileCallback callback;

	FileRequest(Session session, MediaKind kind, FileCallback callback) {
		this.kind = kind;
		// The source is the SCREEN file for every kind, Screen-0.mp4 in the session directory; the
		// output is the kind's own file name there, such as Microphone-0.m4a.
		this.recordingPath = session.getDirectory() + "/" + MediaKind.SCREEN.getFileName();
		this.outputPath = session.getDirectory() + "/" + kind.getFileName();
		this.callback = callback;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			Movie recording = MovieCreator.build(recordingPath);
			// soun and vide are the MP4 handler types of audio and video tracks, so an m4a kind
			// keeps only the audio.
			String handler = kind.extension.equals("m4a") ? "soun" : "vide";
			Movie movie = new Movie();
			for (Track track : recording.getTracks()) {
				if (track.getHandler().equals(handler)) {
					movie.addTrack(track);
				}
			}
			if (movie.getTracks().isEmpty()) {
				for (Track track : recording.getTracks()) {
					// With no matching track nothing reaches write, which would close the tracks,
					// so they are closed here.
					track.close();
				}
				return new FileNotFoundException("No " + handler + " track in " + recordingPath);
			}
			TrimTask.write(movie, outputPath);
			return null;
		} catch (Exception e) {
			Log2.error("Producing " + kind + " failed: " + e);
			return e;
		}
	}

	@Override
	protected void onPostExecute(Exception error) {
		if (error == null) {
			callback.onReady(kind, outputPath);
		} else {
			callback.onFailed(kind, error);
		}
	}
}
