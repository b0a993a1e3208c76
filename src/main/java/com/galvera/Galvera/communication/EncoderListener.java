/*
 * Set through Encoder.setListener; told when encoding starts and when that encoder stops.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.encoding.Encoder;

public interface EncoderListener {
	void onEncodingStarted();

	void onEncodingStopped(Encoder encoder);
}
