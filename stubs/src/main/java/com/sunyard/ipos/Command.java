package com.sunyard.ipos;

/**
 * Stand-in for the Sunyard iPOS SDK (an audio-jack POS device's SDK, not available here): the
 * command that Ipos.execute runs, with its callbacks.
 */
public abstract class Command {

	public abstract void onSuccess(byte[] data);

	public void onFail(int code) {
	}
}
