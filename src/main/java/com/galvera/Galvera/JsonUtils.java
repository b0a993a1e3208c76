package com.galvera.Galvera;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
	// the keys of all objects in one, a later object's value winning
	public static JSONObject merge(JSONObject[] objects) {
		JSONObject merged = new JSONObject();
		for (JSONObject object : objects) {
			if (object == null) {
				continue;
			}
			for (Iterator<String> i = object.keys(); i.hasNext();) {
				String key = i.next();
				try {
					merged.put(key, object.get(key));
				} catch (JSONException e) {
				}
			}
		}
		return merged;
	}
}
