/*
 * Tests sessions under Robolectric: how SessionRegistry opens, closes, cleans and reloads them,
 * how files are numbered per MediaKind, and how requested files are trimmed to the maximum set on
 * GalveraNativeBridge. It also checks what a stopped session reports and saves. A recording is
 * made by copying a sample into the session directory, and durations are read from the MP4 movie
 * header.
 */
package com.galvera.Galvera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.encoding.Encoder;
import com.galvera.Galvera.storage.FileStore;
import com.galvera.external.iso.IsoFile;
import com.galvera.external.iso.boxes.MovieHeaderBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	static final String SAMPLE = "src/test/data/sample.mp4"; // 3 s, video and audio

	// the path or the failure that requestFile hands back
	static Object request(Session session, MediaKind kind) throws InterruptedException {
		// A one-element array lets the anonymous callback hand back its result; the loop then
		// idles the main looper up to 500 times until one of the methods fires.
		final Object[] result = new Object[1];
		session.requestFile(kind, new FileCallback() {
			@Override
			public void onReady(MediaKind kind, String path) {
				result[0] = path;
			}

			@Override
			public void onFailed(MediaKind kind, Exception reason) {
				result[0] = reason;
			}
		});
		for (int i = 0; i < 500 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result[0];
	}

	// a new session whose recording is the sample, trimmed to maxSeconds when above 0
	static Session recordedSession(int maxSeconds) throws IOException {
		GalveraNativeBridge.setMaxRecordingSecondsLength(maxSeconds);
		Session session = SessionRegistry.createNew();
		// Screen-0.mp4 is what SCREEN's getFileName gives, the raw file the encoder writes, so the
		// session finds the copy as its recording.
		FileStore.copy(SAMPLE, session.getDirectory() + "/Screen-0.mp4");
		return session;
	}

	static double duration(String path) throws IOException {
		IsoFile file = new IsoFile(path);
		MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
		file.close();
		// Seconds are the duration over the timescale: for example, 3000 units at 1000 per second
		// gives 3.0.
		return (double) header.getDuration() / header.getTimescale();
	}

	@Test
	public void createNewClosesAndCleansTheLastSession() throws InterruptedException {
		final ArrayList<String> events = new ArrayList<String>();
		SessionListener listener = new SessionListener() {
			public void onOpen(Session session) {
				events.add("open");
			}

			public void onRecordingStarted(Session session) {
			}

			public void onRecordingStopped(Session session) {
			}

			public void onUpdate(Session session) {
			}

			public void onClose(Session session) {
				events.add("close");
			}

			public void onClean(Session session) {
				events.add("clean");
			}
		};
		SessionRegistry.addListener(listener);
		Session kept = SessionRegistry.createNew();
		// A persisted session is closed by the next createNew but is not cleaned, so it stays
		// registered.
		kept.persist = true;
		Thread.sleep(5);
		Session first = SessionRegistry.createNew();
		Thread.sleep(5);
		SessionRegistry.createNew();
		// The listener is removed before the last createNew, so the recorded tail is kept's open
		// and close, first's open, first's close and clean, then the third session's open.
		SessionRegistry.removeListener(listener);
		SessionRegistry.createNew();

		// from kept's opening: the sessions before it were closed before
		assertEquals(Arrays.asList("open", "close", "open", "close", "clean", "open"),
				events.subList(events.indexOf("open"), events.size()));
		assertEquals(Session.State.CLOSED, first.state);
		// Cleaning deletes the session's directory and unregisters the session.
		assertFalse(new File(first.getDirectory()).exists());
		assertNull(SessionRegistry.get(first.id));
		assertSame(kept, SessionRegistry.get(kept.id));
		ArrayList<Session> sessions = SessionRegistry.getSortedSessions();
		// The older kept session sorts before the current one.
		assertTrue(sessions.indexOf(kept) < sessions.indexOf(SessionRegistry.getCurrent()));
	}

	@Test
	public void loadFromDiskCleansSavedSessionsAndRegistersTheOthers() {
		new Session("saved");
		FileStore.createDirectory(FileStore.getRootDirectory() + "/unsaved");
		// loadFromDisk removes and unregisters the directory that new Session made, while the bare
		// directory is registered and gets a data.json.
		SessionRegistry.loadFromDisk();

		assertFalse(new File(FileStore.getRootDirectory(), "saved").exists());
		assertNull(SessionRegistry.get("saved"));
		assertNotNull(SessionRegistry.get("unsaved"));
		assertTrue(new File(FileStore.getRootDirectory(), "unsaved/data.json").exists());
	}

	@Test
	public void filesAreNumberedPerKind() {
		Session session = SessionRegistry.createNew();
		// Numbering is per kind and in lower case, unlike the encoder's Screen-0: index 0 is given
		// here, then getNewFilePath picks 1.
		String first = session.newFilePath(MediaKind.SCREEN, 0);
		String second = session.getNewFilePath(MediaKind.SCREEN);
		assertEquals(session.getDirectory() + "/screen-0.mp4", first);
		assertEquals(session.getDirectory() + "/screen-1.mp4", second);
		assertEquals(MediaKind.SCREEN, session.getLatestVideoKind());

		FileStore.writeFile(first, "video");
		// removeFile deletes the file and drops it from the kind's list, leaving only screen-1.
		session.removeFile(MediaKind.SCREEN, first);
		assertFalse(new File(first).exists());
		assertEquals(Arrays.asList(second), session.getFiles(MediaKind.SCREEN));

		// The latest video kind becomes SCREEN_TRIMMED once it is given a path; with both kinds
		// cleared it is null and numbering restarts at 0.
		session.getNewFilePath(MediaKind.SCREEN_TRIMMED);
		assertEquals(MediaKind.SCREEN_TRIMMED, session.getLatestVideoKind());
		session.clearFiles(MediaKind.SCREEN_TRIMMED);
		session.clearFiles(MediaKind.SCREEN);
		assertNull(session.getLatestVideoKind());
		assertEquals(session.getDirectory() + "/screen-0.mp4", session.getNewFilePath(MediaKind.SCREEN));
	}

	@Test
	public void requestedFilesAreTrimmedToTheMaximumLength() throws Exception {
		// A 1 s maximum trims the 3 s sample. SCREEN returns the raw file itself, cut to about 1 s
		// within 0.2 s, and MICROPHONE is extracted to microphone-0.m4a, 1 s long with a single
		// track.
		Session session = recordedSession(1);
		String recording = session.getDirectory() + "/Screen-0.mp4";

		assertEquals(recording, request(session, MediaKind.SCREEN));
		assertEquals(1, duration(recording), 0.2);

		String audio = (String) request(session, MediaKind.MICROPHONE);
		assertEquals(session.getDirectory() + "/microphone-0.m4a", audio);
		assertEquals(1, duration(audio), 0.2);
		IsoFile audioFile = new IsoFile(audio);
		assertEquals(1, audioFile.getMovieBox().getTrackCount());
		audioFile.close();
	}

	@Test
	public void requestedFilesAreWholeWithoutMaximumAndFailWithoutRecording() throws Exception {
		// A maximum of 0 returns the recording untouched, the same length in bytes as the sample;
		// a session with no recording fails with an Exception.
		Session session = recordedSession(0);
		String recording = session.getDirectory() + "/Screen-0.mp4";
		assertEquals(recording, request(session, MediaKind.SCREEN));
		assertEquals(new File(SAMPLE).length(), new File(recording).length());

		assertTrue(request(SessionRegistry.createNew(), MediaKind.MICROPHONE) instanceof Exception);
	}

	@Test
	public void stoppedSessionReportsAndSavesItsState() throws Exception {
		Session session = SessionRegistry.createNew();
		FileStore.copy(SAMPLE, session.getDirectory() + "/Screen-0.mp4");
		Encoder encoder = new Encoder(session.getDirectory() + "/Screen-0.mp4");
		session.encoder = encoder;
		// The recording state and the encoder are set by hand. Stopping gives STOPPED, asks the
		// worker to STOP and sets the flag that RecordingEvents.recordingAvailable sets.
		session.state = Session.State.RECORDING;
		session.stopRecording();
		assertEquals(Session.State.STOPPED, session.state);
		assertEquals(Encoder.EncoderState.STOP, encoder.worker.requestedState);
		assertTrue(GalveraNativeBridge.getBoolean("recording-available", false));
		// The encoder's stop callback, called here by hand, clears the session's encoder.
		session.onEncodingStopped(encoder);
		assertNull(session.encoder);

		session.mergeClientMetadata(new JSONObject("{level: 1, score: 5}"));
		// Metadata merges key by key, the later value winning, which leaves level 1 and score 7.
		session.mergeClientMetadata(new JSONObject("{score: 7}"));
		// One item at 1 of 4 bytes gives upload_percentage 25, that is 1 * 100 / 4. The session's
		// upload_status stays idle, and the item's own status shows as uploading.
		session.uploader.items.add(new UploadItem(
				new JSONObject("{key: video, status: UPLOADING, bytes_completed: 1, bytes_total: 4}")));
		JSONObject status = session.toStatusJson();
		JSONObject data = status.getJSONObject("data");
		assertEquals(session.id, status.getString("id"));
		assertEquals(session.created.getTime(), data.getLong("date"));
		assertEquals("idle", data.getString("upload_status"));
		assertEquals(25, data.getInt("upload_percentage"));
		assertEquals("uploading", data.getJSONObject("upload_metadata").getJSONObject("video").getString("upload_status"));
		assertEquals("{\"level\":1,\"score\":7}", data.getJSONObject("client_metadata").toString());

		session.save();
		// new Session(id) reads the saved state back: STOPPED with score 7.
		Session loaded = new Session(session.id);
		assertEquals(Session.State.STOPPED, loaded.state);
		assertEquals(7, loaded.clientMetadata.getInt("score"));
		assertFalse(new File(session.getDirectory()).exists());
	}
}
