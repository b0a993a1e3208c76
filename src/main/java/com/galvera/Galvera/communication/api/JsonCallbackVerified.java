package com.galvera.Galvera.communication.api;

// answered with a JSONObject
public interface JsonCallbackVerified extends ApiCallback {
}
