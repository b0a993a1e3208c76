/*
 * Holds one file's upload state and maps it to and from JSON through the key, status,
 * bytes_completed, bytes_total and response fields.
 */
package com.galvera.Galvera.communication.upload;

import org.json.JSONException;
import org.json.JSONObject;

// one file of an upload, sent to its target
public class UploadItem {
	public static class Target {
		public String key;
	}

	public Target target = new Target();
	public Upload.Status status = Upload.Status.IDLE;
	public long bytesCompleted;
	public long bytesTotal;
	public String response;

	public UploadItem(JSONObject json) throws JSONException {
		target.key = json.getString("key");
		status = Upload.Status.valueOf(json.getString("status"));
		bytesCompleted = json.getLong("bytes_completed");
		bytesTotal = json.getLong("bytes_total");
		// response is optional: a missing key gives null, and toJson's putOpt leaves it out again
		// while it is null.
		response = json.optString("response", null);
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("key", target.key).put("status", status.name())
				.put("bytes_completed", bytesCompleted).put("bytes_total", bytesTotal)
				.putOpt("response", response);
	}
}
