/*
 * Trims a session file on an AsyncTask. The constructor picks the input path and a new output path
 * from the session; doInBackground moves the start back to a sync sample, crops every track to the
 * same time range and writes the result; onPostExecute reports to the TrimCallback on the main
 * thread.
 */
package com.galvera.Galvera.session;

import android.os.AsyncTask;

import com.galvera.Galvera.device.Log2;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// cuts a kind's file to [startTime, endTime] seconds into the output kind's new file
final class TrimTask extends AsyncTask<Void, Void, Boolean> {
	private final String inputPath;
	private final MediaKind outputKind;
	private final String outputPath;
	private final double startTime;
	private final double endTime;
	private final TrimCallback callback;

	TrimTask(Session session, MediaKind inputKind, MediaKind outputKind, double startTime, double endTime,
			TrimCallback callback) {
		ArrayList<String> files = session.getFiles(inputKind);
		// With exactly one file, or a kind whose requiresExtraction is false, the first listed
		// file is used; a kind needing extraction with several files uses its raw file name in the
		// session directory.
		this.inputPath = files.size() == 1 || !inputKind.requiresExtraction ? files.get(0)
				: session.getDirectory() + "/" + inputKind.getFileName();
		this.outputKind = outputKind;
		this.outputPath = session.getNewFilePath(outputKind);
		this.startTime = startTime;
		this.endTime = endTime;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Movie movie = MovieCreator.build(inputPath);
			List<Track> tracks = movie.getTracks();
			double start = startTime;

			// decoding can only begin at a sync sample: start at the last one before startTime
			for (Track track : tracks) {
				long[] syncSamples = track.getSyncSamples();
				if (syncSamples != null && syncSamples.length > 0) {
					double[] times = sampleTimes(track);
					// Each track with sync samples restarts from 0, so the last such track
					// decides; sync sample numbers are 1-based, hence i + 1 below.
					start = 0;
					// Example: starts 0, 1, 2, 3 s, sync samples {1, 3} and startTime 2.5 give
					// start 2, since the sample at 3 s is past startTime.
					for (int i = 0; i < times.length && times[i] <= startTime; i++) {
						if (Arrays.binarySearch(syncSamples, i + 1) >= 0) {
							start = times[i];
						}
					}
				}
			}

			// tracks still holds the original list, so each source track is added back as a
			// cropped copy.
			movie.setTracks(new ArrayList<Track>());
			for (Track track : tracks) {
				double[] times = sampleTimes(track);
				// The two counts are the first kept and first dropped sample indexes: starts 0, 1,
				// 2, 3 s with start 2 and endTime 3 keep only the sample at 2 s.
				movie.addTrack(new CroppedTrack(track, samplesBefore(times, start), samplesBefore(times, endTime)));
			}
			write(movie, outputPath);
			return true;
		} catch (Exception e) {
			Log2.error("Trimming " + inputPath + " failed: " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean trimmed) {
		if (trimmed) {
			callback.onTrimmed(outputKind, outputPath);
		} else {
			callback.onFailed();
		}
	}

	// the start of each sample, in seconds
	private static double[] sampleTimes(Track track) {
		long[] durations = track.getSampleDurations();
		long timescale = track.getTrackMetaData().getTimescale();
		double[] times = new double[durations.length];
		long ticks = 0;
		for (int i = 0; i < durations.length; i++) {
			// Example: durations 1000, 1000, 500 at timescale 1000 give starts 0, 1.0 and 2.0
			// seconds.
			times[i] = (double) ticks / timescale;
			ticks += durations[i];
		}
		return times;
	}

	private static long samplesBefore(double[] times, double time) {
		long count = 0;
		for (double sampleTime : times) {
			// times only grows, so the count equals the index of the first sample starting at or
			// after time.
			if (sampleTime < time) {
				count++;
			}
		}
		return count;
	}

	// writes the movie as an MP4 and closes its source tracks
	static void write(Movie movie, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			DefaultMp4Builder builder = new DefaultMp4Builder();
			// the builder's default fragmenter leaves a video shorter than a fragment without chunks
			builder.setFragmenter(new DefaultFragmenterImpl(2));
			builder.build(movie).writeContainer(out.getChannel());
		} finally {
			out.close();
			// The finally block closes the tracks whether or not building succeeded, so a movie's
			// tracks can't be used after write.
			for (Track track : movie.getTracks()) {
				track.close();
			}
		}
	}
}
