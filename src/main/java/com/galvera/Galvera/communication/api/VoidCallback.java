package com.galvera.Galvera.communication.api;

// answered with null, whatever the body
public interface VoidCallback extends ApiCallback {
}
