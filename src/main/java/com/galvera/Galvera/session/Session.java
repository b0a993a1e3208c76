/*
 * Tracks one recording session: its directory under the registry root, the media files produced
 * for each kind, its metadata and its upload state, saved as data.json in that directory. The
 * constructor reads any existing data.json through restore() and then decides whether to clean it
 * up. Later changes are written back with save(), which stops writing once clean() has deleted the
 * directory. Encoder and uploader callbacks update the state and pass events on to
 * SessionListeners. requestFile() queues callbacks for each kind, produces or reuses a file, trims
 * it with trimAndStore() and releases the queue through notifyFileReady().
 */
package com.galvera.Galvera.session;

import com.galvera.Galvera.JsonUtils;
import com.galvera.Galvera.communication.EncoderListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.RecordingEvents;
import com.galvera.Galvera.communication.upload.Upload;
import com.galvera.Galvera.communication.upload.UploadFactory;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.device.Log2;
import com.galvera.Galvera.encoding.Encoder;
import com.galvera.Galvera.storage.FileStore;
import com.galvera.external.iso.IsoFile;
import com.galvera.external.iso.boxes.MovieHeaderBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session implements EncoderListener, UploadListener {

	public static enum State {
		OPEN, RECORDING, STOPPED, CLOSED, UPLOADING, UPLOADED, ERROR
	};

	/**
	 * Shared by all sessions; each no-arg construction and each stopRecording() takes the next
	 * value into generation.
	 */
	private static int sessionCounter = 0;

	public int generation;

	public String id;
	public State state;
	public boolean persist;
	public Upload uploader;
	public Encoder encoder;

	public HashMap<MediaKind, ArrayList<String>> files;

	public JSONObject clientMetadata;
	public JSONObject developerMetadata;

	Date created;
	/**
	 * Seconds kept when SCREEN was last trimmed; -1 means no SCREEN trim has run yet, which makes
	 * trimAndStore() skip trimming the other kinds.
	 */
	private double trimOffset = -1;
	private Exception lastError;
	/**
	 * Next numeric suffix that newFilePath() uses for each kind; clearFiles() resets it to 0 and
	 * removeFile() decrements it.
	 */
	private HashMap<MediaKind, Integer> fileCounts;
	/**
	 * Callbacks from requestFile() waiting for each kind; notifyFileReady() or the FileRequest
	 * failure path runs them and then empties the list.
	 */
	private HashMap<MediaKind, ArrayList<FileCallback>> pendingCallbacks;
	/**
	 * True while a FileRequest for that kind is producing its file; a missing key counts as not
	 * busy.
	 */
	private HashMap<MediaKind, Boolean> busy;
	ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();
	/**
	 * Set by clean() after the directory is deleted; save() writes nothing once it is true, and
	 * loadFromDisk() uses it to skip registering the session.
	 */
	boolean cleaned;

	private boolean loadedFromStorage;

	protected Session() {
		this(UUID.randomUUID().toString());
		// Assigned after the delegated constructor returns, so generation is still 0 while that
		// constructor runs.
		generation = sessionCounter++;
	}

	protected Session(String id) {
		this.id = id;
		this.created = new Date();
		this.fileCounts = new HashMap<MediaKind, Integer>();
		this.files = new HashMap<MediaKind, ArrayList<String>>();
		this.pendingCallbacks = new HashMap<MediaKind, ArrayList<FileCallback>>();
		this.busy = new HashMap<MediaKind, Boolean>();

		// The uploader is created before restore() so that restore can feed it the saved upload
		// section.
		this.uploader = UploadFactory.create(this);
		this.uploader.addListener(this);

		this.state = State.OPEN;
		this.clientMetadata = new JSONObject();
		this.developerMetadata = new JSONObject();
		this.loadedFromStorage = false;

		FileStore.createDirectory(getDirectory());
		String sessionData = FileStore.readFile(getDirectory() + "/data.json", false);

		// Unparseable JSON is only logged; loadedFromStorage then stays false and the directory is
		// kept as a fresh session.
		if (sessionData != null) {
			try {
				JSONObject json = new JSONObject(sessionData);
				restore(json);
			} catch (JSONException e) {
				Log2.log("Failed to deserialize session " + id + ". " + e.getMessage());
			}
		}

		// When data.json was parsed, both branches call clean() with persist false, so the
		// directory is deleted and cleaned is set, and the save() below writes nothing. A
		// brand-new session reaches save() and gets its first data.json.
		if (persist) {
			persist = false;
			clean();
		} else if (loadedFromStorage) {
			clean();
		}

		save();
	}

	/**
	 * Marks the kind idle and hands the same path to every queued callback, then empties the queue
	 * so that each callback fires once.
	 */
	private void notifyFileReady(MediaKind kind, String path) {
		this.busy.put(kind, false);

		if (this.pendingCallbacks.containsKey(kind)) {
			ArrayList<FileCallback> callbacks = this.pendingCallbacks.get(kind);
			for (FileCallback cb : callbacks) {
				cb.onReady(kind, path);
			}
			callbacks.clear();
		}
	}

	private void restore(JSONObject json) {
		// The flag is set first, so a document that fails partway through still counts as loaded.
		this.loadedFromStorage = true;

		try {
			this.created.setTime(json.getLong("created"));
			this.persist = json.getBoolean("persist");
			this.state = State.valueOf(json.getString("status"));
			this.clientMetadata = json.getJSONObject("client_metadata");
			this.developerMetadata = json.getJSONObject("developer_metadata");
			this.uploader.restore(json.getJSONObject("upload"));

			JSONObject items = json.getJSONObject("items");

			// Each key names a MediaKind, and its array of stored names replaces that kind's list
			// in files.
			for (Iterator<String> i = items.keys(); i.hasNext();) {
				String name = i.next();
				MediaKind kind = MediaKind.valueOf(name);
				ArrayList<String> itemPaths = new ArrayList<String>();
				JSONArray itemsArray = items.getJSONArray(name);

				for (int index = 0; index < itemsArray.length(); index++) {
					String itemPath = itemsArray.getString(index);
					String itemFile = itemPath.substring(itemPath.lastIndexOf("/") + 1); // strip old path
					itemPaths.add(getDirectory() + "/" + itemFile); // use the path of the current installation
				}

				this.files.put(kind, itemPaths);
			}
		} catch (JSONException e) {
			Log2.log("Failed to deserialize " + id + " from storage");
			e.printStackTrace();
			this.persist = false;
		}
	}

	/**
	 * Keeps only the last maxRecordingSeconds of an mp4 or m4a file, in place, then calls
	 * notifyFileReady(kind, path), either at once or from the TrimTask callback. A limit of 0 or
	 * less, a null path, another extension or an unreadable header skips trimming.
	 */
	private void trimAndStore(final MediaKind kind, final String path) {
		int maxRecordingSeconds = GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0);
		boolean trimInProgress = false;

		if (maxRecordingSeconds > 0 && path != null
				&& (kind.extension.equals("mp4") || kind.extension.equals("m4a"))) {
			final boolean isAudio = kind.extension.equals("m4a");
			final MediaKind outputKind = (isAudio ? MediaKind.MICROPHONE_TRIM_TMP
					: MediaKind.SCREEN_TRIM_TMP);

			IsoFile inputFile = null;
			try {
				inputFile = new IsoFile(path);
			} catch (IOException e) {
			}

			if (inputFile != null && inputFile.getMovieBox() != null
					&& inputFile.getMovieBox().getMovieHeaderBox() != null) {
				MovieHeaderBox movieHeader = inputFile.getMovieBox().getMovieHeaderBox();
				// Seconds are the header duration divided by its timescale; for example, 90000
				// over 1000 gives 90.0.
				double videoDuration = (double) movieHeader.getDuration() / movieHeader.getTimescale();

				try {
					inputFile.close();
				} catch (IOException e) {
				}

				// With a 60 s limit, a 90 s SCREEN gives startTime 30 and trimOffset 60, and a
				// later 92 s audio keeps startTime 32 because 60 is not below 60. A 40 s SCREEN
				// gives startTime 0 and trimOffset 40, and a 45 s audio then gets startTime 5, so
				// both keep 40 s. While trimOffset is still -1, startTime becomes the duration
				// plus 1 and nothing is trimmed.
				double startTime = Math.max(videoDuration - maxRecordingSeconds, 0);

				// Audio becomes trimmed when trimming occurs on the screen
				// input file
				if (kind == MediaKind.SCREEN) {
					trimOffset = videoDuration - startTime;
				} else if (trimOffset < maxRecordingSeconds) {
					startTime = videoDuration - trimOffset;
				}

				double length = videoDuration - startTime;

				// True only when startTime is above 0, that is, when something is actually cut.
				if (length > 0 && videoDuration > length) {
					new TrimTask(this, kind, outputKind, startTime, videoDuration,
							new TrimCallback() {
								@Override
								public void onTrimmed(MediaKind requestedKind, String trimmedPath) {
									// On success, the trimmed copy replaces the original at path
									// and the temporary kind's entry and file are dropped. On a
									// null result or a failure, the untrimmed path is still
									// reported.
									if (trimmedPath != null) {
										try {
											FileStore.delete(path);
											FileStore.copy(trimmedPath, path);
											Session.this.removeFile(requestedKind, trimmedPath);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									Session.this.notifyFileReady(kind, path);
								}

								@Override
								public void onFailed() {
									Session.this.notifyFileReady(kind, path);
								}
							}).execute();
					trimInProgress = true;
				}
			}
		}

		if (!trimInProgress) {
			this.notifyFileReady(kind, path);
		}
	}

	/**
	 * Replaces every existing file of the kind with a copy of path at index 0; a failed copy is
	 * only printed, and the new path is still returned.
	 */
	private String exportFile(MediaKind kind, String path) {
		clearFiles(kind);

		String outputPath = newFilePath(kind, 0);
		try {
			FileStore.copy(path, outputPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outputPath;
	}

	private void notifyUpdate() {
		for (SessionListener listener : listeners) {
			listener.onUpdate(this);
		}
	}

	private void notifyClean() {
		for (SessionListener listener : listeners) {
			listener.onClean(this);
		}
	}

	/**
	 * Files are saved as bare names so that restore() can re-root them under the current
	 * directory; a JSONException leaves a partly filled object.
	 */
	private JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("id", this.id);
			json.put("created", this.created.getTime());
			json.put("persist", this.persist);
			json.put("status", this.state.name());
			json.put("client_metadata", this.clientMetadata);
			json.put("developer_metadata", this.developerMetadata);
			json.put("upload", this.uploader.toJson());

			JSONObject filesJson = new JSONObject();

			for (MediaKind kind : this.files.keySet()) {
				JSONArray filePaths = new JSONArray();
				for (String path : getFiles(kind)) {
					filePaths.put(path.substring(path.lastIndexOf("/") + 1)); // only save the file name, not the absolute path
				}
				filesJson.put(kind.name(), filePaths);
			}

			json.put("items", filesJson);
		} catch (JSONException e) {
		}

		return json;
	}

	public final String getNewFilePath(MediaKind kind) {
		return newFilePath(kind, 0);
	}

	/**
	 * Builds the directory plus the kind name with '-' for '_', then '-', the count and the
	 * extension, all in lower case. For example, SCREEN_TRIMMED with count 2 and extension mp4
	 * gives screen-trimmed-2.mp4. It deletes any file already at that path, appends the path and
	 * advances the count.
	 */
	public final String newFilePath(MediaKind kind, int limit) {
		ArrayList<String> filenames;

		if (!this.files.containsKey(kind)) {
			filenames = new ArrayList<String>();
			this.files.put(kind, filenames);
		} else {
			filenames = this.files.get(kind);
		}

		// Size before the new path is added; the limit check below uses it.
		int filesCount = filenames.size();
		int fileCount = 0;
		if (this.fileCounts.containsKey(kind)) {
			fileCount = this.fileCounts.get(kind);
		}

		String outputFilePath = getDirectory() + "/"
				+ (kind.name().replaceAll("_", "-") + "-" + fileCount + "." + kind.extension).toLowerCase(Locale.ENGLISH);

		FileStore.delete(outputFilePath);

		filenames.add(outputFilePath);
		this.fileCounts.put(kind, ++fileCount);

		Log2.log("Limit: " + limit + " filesCount: " + filesCount);

		// Drops the oldest entry and its file. For example, limit 2 with 3 listed files grows to 4
		// and then drops to 3, so a list holds up to limit + 1 paths.
		if (limit > 0 && filesCount > limit) {
			FileStore.delete(filenames.get(0));
			filenames.remove(0);
		}

		return outputFilePath;
	}

	@Override
	public final void onEncodingStarted() {
		GalveraNativeBridge.setBoolean("encoding", true);

		// This native flag suppresses only the start notification; the data is still saved and an
		// update is still sent.
		if (!GalveraNativeBridge.getBoolean("had-keep-current-session", false)) {
			for (SessionListener listener : this.listeners) {
				listener.onRecordingStarted(this);
			}
		}

		save();
		notifyUpdate();
	}

	/**
	 * Queues cb for the kind. If no FileRequest is in flight, it trims the one listed file, trims
	 * an already extracted file, or starts a FileRequest whose result is exported and then
	 * trimmed. While the kind is busy, cb just waits for the running request to finish.
	 */
	public final void requestFile(final MediaKind kind, final FileCallback cb) {
		ArrayList<FileCallback> callbacks;

		if (!this.pendingCallbacks.containsKey(kind)) {
			callbacks = new ArrayList<FileCallback>();
			this.pendingCallbacks.put(kind, callbacks);
		} else {
			callbacks = this.pendingCallbacks.get(kind);
		}

		callbacks.add(cb);

		if (!this.busy.containsKey(kind) || !this.busy.get(kind)) {
			// The extraction route is taken when the kind requires it and the list does not hold
			// exactly one file; otherwise the first listed file is used.
			if (getFiles(kind).size() != 1 && kind.requiresExtraction) {
				String pathAsNotExported = getDirectory() + "/" + kind.getFileName();

				if (FileStore.getFile(pathAsNotExported).exists()) {
					// File already exists, trim it directly
					this.trimAndStore(kind, pathAsNotExported);
				} else {
					// File must be produced first
					this.busy.put(kind, true);

					new FileRequest(this, kind, new FileCallback() {
						@Override
						public void onFailed(MediaKind failedKind, Exception reason) {
							// Fail all pending callbacks
							Session.this.busy.put(failedKind, false);

							if (Session.this.pendingCallbacks.containsKey(failedKind)) {
								ArrayList<FileCallback> callbacks = Session.this.pendingCallbacks.get(failedKind);
								for (FileCallback cb : callbacks) {
									cb.onFailed(failedKind, reason);
								}
								callbacks.clear();
							}
						}

						@Override
						public void onReady(MediaKind requestedKind, String tempPath) {
							Session.this.busy.put(requestedKind, false);
							// The temporary result is copied by exportFile() to index 0 of the
							// kind before it is trimmed.
							String path = exportFile(requestedKind, tempPath);
							Session.this.trimAndStore(requestedKind, path);
						}
					}).execute();
				}
			} else {
				// Use the first existing file
				this.trimAndStore(kind, getFiles(kind).get(0));
			}
		}
	}

	public final void removeFile(MediaKind kind, String path) {
		ArrayList<String> filenames = this.getFiles(kind);
		// Only paths in the kind's list are deleted and counted down; other paths are ignored.
		int fileIndex = filenames.indexOf(path);
		if (fileIndex >= 0) {
			FileStore.delete(path);
			filenames.remove(path);
			int fileCount = this.fileCounts.get(kind);
			this.fileCounts.put(kind, fileCount - 1);
		}
	}

	public final void addListener(SessionListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public final void onEncodingStopped(Encoder encoder) {
		// The encoder is detached and unregistered before the native flag is cleared; this.encoder
		// is reset only when it is the same instance.
		if (encoder != null) {
			encoder.setListener(null);
			Encoder.remove(encoder.id);
			if (encoder == this.encoder) {
				this.encoder = null;
			}
		}

		GalveraNativeBridge.setBoolean("encoding", false);

		if (!GalveraNativeBridge.getBoolean("keep-current-session", false)) {
			for (SessionListener listener : this.listeners) {
				listener.onRecordingStopped(this);
			}
		}

		save();
		notifyUpdate();
	}

	public final void mergeClientMetadata(JSONObject metadata) {
		this.clientMetadata = JsonUtils.merge(new JSONObject[] { this.clientMetadata, metadata });
	}

	/**
	 * Prefers a non-empty SCREEN_TRIMMED list over SCREEN and returns null when neither has files.
	 */
	public final MediaKind getLatestVideoKind() {
		if (files.containsKey(MediaKind.SCREEN_TRIMMED) && getFiles(MediaKind.SCREEN_TRIMMED).size() > 0) {
			return MediaKind.SCREEN_TRIMMED;
		} else if (files.containsKey(MediaKind.SCREEN) && getFiles(MediaKind.SCREEN).size() > 0) {
			return MediaKind.SCREEN;
		} else {
			return null;
		}
	}

	/**
	 * Returns the live list when the kind is known; otherwise it returns a new empty list that is
	 * not stored in files, so changes to it are lost.
	 */
	public final ArrayList<String> getFiles(MediaKind kind) {
		return this.files.containsKey(kind) ? this.files.get(kind) : new ArrayList<String>();
	}

	/**
	 * Acts only in RECORDING: it bumps generation, asks the encoder worker to stop by setting
	 * requestedState, and marks the session STOPPED without waiting for the encoder.
	 */
	public final void stopRecording() {
		if (this.state == State.RECORDING) {
			generation = sessionCounter++;

			if (encoder != null) {
				final Encoder encoderInstance = encoder;

				if (encoderInstance.output != null && encoderInstance.worker != null) {
					encoderInstance.worker.requestedState = Encoder.EncoderState.STOP;
				}
			} else {
				Log2.error("Encoder is NULL");
			}

			this.state = State.STOPPED;

			final String path = this.getDirectory() + "/Screen-0.mp4";
			// A missing file, or one of 100 bytes or less, raises no recordingAvailable event.
			if (!FileStore.exists(path) || FileStore.getSize(path) <= 100) {
				// No usable recording
			} else {
				RecordingEvents.recordingAvailable();
			}
		} else {
			Log2.log("Can't stop recording while session status is "
					+ this.state.name().toLowerCase());
		}
	}

	public final void clearFiles(MediaKind kind) {
		ArrayList<String> filenames = this.getFiles(kind);
		for (String filename : filenames) {
			FileStore.delete(filename);
		}
		filenames.clear();
		this.fileCounts.put(kind, 0);
	}

	public final void close() {
		// Calls after the first do nothing; during onClose, the registry's proxy listener moves
		// this session from current to last.
		if (this.state != State.CLOSED) {
			if (this.state == State.RECORDING) {
				this.stopRecording();
			}

			this.state = State.CLOSED;

			for (SessionListener listener : this.listeners) {
				listener.onClose(this);
			}
		}
	}

	public final void save() {
		if (!this.cleaned) {
			String data = this.toJson().toString();
			FileStore.writeFile(getDirectory() + "/data.json", data);
		}
	}

	protected final String getDirectory() {
		return SessionRegistry.getDirectory() + "/" + this.id;
	}

	/**
	 * Builds the status view from the uploader's totals and from each upload item, keyed by
	 * item.target.key; any exception is swallowed and the partly built object is returned.
	 */
	public final JSONObject toStatusJson() {
		JSONObject status = new JSONObject();

		try {
			status.put("id", this.id);

			JSONObject dataJson = new JSONObject();
			dataJson.put("date", this.created.getTime());
			dataJson.put("persist", this.persist);
			dataJson.put("upload_status", this.uploader.status.name().toLowerCase());
			// For example, a progress of 0.456 gives 46.
			dataJson.put("upload_percentage", Math.round(this.uploader.getProgress() * 100.0));
			dataJson.put("upload_bytes_completed", this.uploader.getBytesCompleted());
			dataJson.put("upload_bytes_total", this.uploader.getBytesTotal());

			if (this.state == State.ERROR) {
				dataJson.put("upload_error", this.lastError.toString());
			}

			if (this.uploader.video != null) {
				dataJson.put("video", this.uploader.video.toJson());
			}

			if (this.developerMetadata != null) {
				dataJson.put("developer_metadata", this.developerMetadata);
			}

			if (this.clientMetadata != null) {
				dataJson.put("client_metadata", this.clientMetadata);
			}

			JSONObject uploadMetadata = new JSONObject();

			// Iterates a shallow copy of uploader.items, so changes to that list during the loop
			// don't disturb the iteration.
			ArrayList<UploadItem> items = (ArrayList<UploadItem>) this.uploader.items.clone();

			for (UploadItem item : items) {
				JSONObject uploadData = new JSONObject();
				uploadData.put("upload_bytes_completed", item.bytesCompleted);
				uploadData.put("upload_bytes_total", item.bytesTotal);
				if (item.response != null) {
					uploadData.put("upload_response", item.response);
				}
				uploadData.put("upload_status", item.status.name().toLowerCase());
				uploadMetadata.put(item.target.key, uploadData);
			}

			dataJson.put("upload_metadata", uploadMetadata);

			status.put("data", dataJson);
			status.put("uploading", this.state == State.UPLOADING);
		} catch (Exception e) {
		}

		return status;
	}

	/**
	 * An OPEN session is closed first, and a persisting session is only closed. Otherwise the
	 * directory is deleted, cleaned blocks further saves, and listeners get onClean before the
	 * list is cleared.
	 */
	public final void clean() {
		if (this.state == State.OPEN) {
			this.close();
		}

		if (!this.persist) {
			Log2.log("Cleaning " + this.id + " files from storage");
			FileStore.deleteDirectory(this.getDirectory());
			this.uploader.clear();
			this.cleaned = true;
			notifyClean();
			this.listeners.clear();
		}
	}

	@Override
	public void onItemUploadCompleted(UploadItem item) {
		notifyUpdate();
	}

	@Override
	public void onItemUploadFailed(UploadItem item, Exception error) {
		this.lastError = error;
		notifyUpdate();
	}

	@Override
	public void onItemUploadProgress(UploadItem item) {
		notifyUpdate();
	}

	@Override
	public void onUploadCompleted(Upload session) {
		state = State.UPLOADED;
		persist = false;
		save();
		notifyUpdate();
	}

	@Override
	public void onUploadFailed(Upload session, Exception error) {
		// Failure sets ERROR without saving; toStatusJson() reports lastError only in that state.
		this.lastError = error;
		state = State.ERROR;
		notifyUpdate();
	}

	@Override
	public void onUploadProgress(Upload session) {
		notifyUpdate();
	}

	@Override
	public void onUploadSessionReceived(Upload session) {
		notifyUpdate();
	}

	/**
	 * Setting persist keeps the directory through clean() and SessionRegistry.createNew() while
	 * uploading; onUploadCompleted clears it again and saves.
	 */
	@Override
	public void onUploadStarted(Upload session) {
		state = State.UPLOADING;
		persist = true;
		save();
		notifyUpdate();
	}
}
