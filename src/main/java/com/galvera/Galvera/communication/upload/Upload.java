/*
 * Tracks an upload session as a status, a list of per-file items and, once known, the resulting
 * video, and keeps a list of UploadListener objects. Byte counts and progress are summed afresh
 * from the items on each call, and toJson and restore carry the whole state through JSON.
 */
package com.galvera.Galvera.communication.upload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the upload state of a session: its items and, once uploaded, its video
public class Upload {
	public static enum Status {
		IDLE, UPLOADING, COMPLETED, FAILED
	};

	public static class Video {
		private final JSONObject json;

		Video(JSONObject json) {
			this.json = json;
		}

		public JSONObject toJson() {
			return json;
		}
	}

	public Status status = Status.IDLE;
	public ArrayList<UploadItem> items = new ArrayList<UploadItem>();
	public Video video;
	ArrayList<UploadListener> listeners = new ArrayList<UploadListener>();

	public void addListener(UploadListener listener) {
		listeners.add(listener);
	}

	public long getBytesCompleted() {
		long bytes = 0;
		for (UploadItem item : items) {
			bytes += item.bytesCompleted;
		}
		return bytes;
	}

	public long getBytesTotal() {
		long bytes = 0;
		for (UploadItem item : items) {
			bytes += item.bytesTotal;
		}
		return bytes;
	}

	// 0 to 1
	public double getProgress() {
		long total = getBytesTotal();
		// No items, or zero total bytes, give 0 instead of a division by zero; 300 of 1200 bytes
		// gives 0.25.
		return total > 0 ? (double) getBytesCompleted() / total : 0;
	}

	public JSONObject toJson() throws JSONException {
		JSONArray itemsJson = new JSONArray();
		for (UploadItem item : items) {
			itemsJson.put(item.toJson());
		}
		return new JSONObject().put("status", status.name()).put("items", itemsJson)
				.putOpt("video", video != null ? video.toJson() : null);
	}

	public void restore(JSONObject json) throws JSONException {
		// Clearing first makes restore replace the state instead of appending items; if parsing
		// throws midway, the state stays partly filled.
		clear();
		// valueOf throws IllegalArgumentException for a name that is not a Status.
		status = Status.valueOf(json.getString("status"));
		JSONArray itemsJson = json.getJSONArray("items");
		for (int i = 0; i < itemsJson.length(); i++) {
			items.add(new UploadItem(itemsJson.getJSONObject(i)));
		}
		if (json.has("video")) {
			video = new Video(json.getJSONObject("video"));
		}
	}

	public void clear() {
		status = Status.IDLE;
		items.clear();
		video = null;
	}
}
