package com.galvera.Galvera.encoding;

import com.galvera.Galvera.communication.EncoderListener;

import java.util.HashMap;

// a recording's encoder as its session sees it; the device encodes the video into output
public class Encoder {
	public static enum EncoderState {
		RUN, STOP
	};

	// the thread feeding the device's encoder, which stops when STOP is requested
	public static class Worker {
		public volatile EncoderState requestedState = EncoderState.RUN;
	}

	private static int encoderCounter = 0;
	private static final HashMap<Integer, Encoder> encoders = new HashMap<Integer, Encoder>();

	public final int id;
	public String output;
	public Worker worker;
	EncoderListener listener;

	public Encoder(String output) {
		this.output = output;
		this.worker = new Worker();
		synchronized (encoders) {
			this.id = encoderCounter++;
			encoders.put(id, this);
		}
	}

	public void setListener(EncoderListener listener) {
		this.listener = listener;
	}

	public static void remove(int id) {
		synchronized (encoders) {
			encoders.remove(id);
		}
	}
}
