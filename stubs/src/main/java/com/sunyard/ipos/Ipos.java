package com.sunyard.ipos;

import android.content.Context;

import stubs.AudioPos;

/**
 * Stand-in for the Sunyard iPOS SDK's entry point: it runs each command against the audio POS
 * stand-in attached in stubs.AudioPos, and calls back on a thread of its own once the caller waits
 * for the answer, as the device's answer comes over the audio line.
 */
public class Ipos {

	private static final long ANSWER_DELAY_LIMIT = 1000;

	public Ipos(Context context) {
	}

	public void execute(final Command command) {
		final Thread caller = Thread.currentThread();
		new Thread(new Runnable() {
			public void run() {
				long deadline = System.currentTimeMillis() + ANSWER_DELAY_LIMIT;
				while (caller.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) {
					Thread.yield();
				}
				AudioPos device = AudioPos.attached;
				if (device == null) {
					command.onFail(-1);
				} else {
					device.handle(command);
				}
			}
		}, "ipos").start();
	}

	public void stop() {
	}
}
