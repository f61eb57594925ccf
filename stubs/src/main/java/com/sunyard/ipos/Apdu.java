package com.sunyard.ipos;

/**
 * Stand-in for the Sunyard iPOS SDK: an APDU for the card in the device.
 */
public abstract class Apdu extends Command {

	private final byte[] mApdu;

	public Apdu(byte[] apdu) {
		mApdu = apdu;
	}

	public byte[] getApdu() {
		return mApdu;
	}
}
