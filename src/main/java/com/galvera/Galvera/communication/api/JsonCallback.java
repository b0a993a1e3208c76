package com.galvera.Galvera.communication.api;

// answered with a JSONObject or a JSONArray
public interface JsonCallback extends ApiCallback {
}
