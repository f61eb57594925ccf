/*
 * Chooses one audio device and drives it for card commands. open requires a wired headset. It then
 * tries the pooled devices in order and keeps the first whose open succeeds; the pool holds a
 * single device. Later calls go to that device, and close or a failed open clears it. init must
 * supply the Context before open, because open uses it to reach the audio service.
 */
package com.dramenia.UnionPayLib.vipos;

import android.content.Context;
import android.media.AudioManager;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;

import java.io.IOException;
import java.util.Vector;

public class ViposSmartProtocol { 

	private static String TAG = "ViposSmartProtocol";
	private Vector<AudioDevice> mDevicePool = new Vector<AudioDevice>();
	private AudioDevice mDevice = null;
	private Context mcontext;
	
	public ViposSmartProtocol(){
		initProtocol();
	}
	
	public void init(Context ctx) {
		mcontext = ctx;
	}

	private void initProtocol() {
		
		mDevicePool.add(new SunyardDevice());
	}
	
	public void open() throws UnionPayPaymentException, IOException {
		
		AudioManager audioManager = (AudioManager) mcontext.getSystemService(Context.AUDIO_SERVICE);
		boolean isHeadsetOn = audioManager.isWiredHeadsetOn();
		if(!isHeadsetOn)
		{
			throw new UnionPayPaymentException(25);
		}
		// Each candidate is initialised with the stored Context before its open is tried.
		for (int i = 0; i < mDevicePool.size(); i++) {
			mDevice = mDevicePool.get(i);
			mDevice.init(mcontext);
			if (mDevice.open()) {
				return ;
			}
		}
		mDevice = null;
		throw new UnionPayPaymentException(26);
	}

	public void close() throws IOException, UnionPayPaymentException {
		
		if (mDevice != null)
			mDevice.close();
		mDevice = null;
	}

	public byte[] getDevInfo() throws IOException, UnionPayPaymentException {
		byte[] devType = new byte[2];
		
		if (mDevice != null) {
			// Only the first byte is filled; the second byte always stays 0.
			devType[0] = mDevice.getDevInfo();
		}
		else {
			devType[0] = 0x00;
		}
	
		return devType;
	}
	
	public byte getDevType() {
		byte devType = 0x00;
		
		if (mDevice != null) {
			devType = mDevice.getDevInfo();
		}
		
		return devType;
	}
	
	public byte[] resetDevice() throws IOException, UnionPayPaymentException {
		byte[] device_type = new byte[2];

		device_type[0] = 0x00;
		return device_type;
	}
	
	public byte[] sendCommand(byte[] apdu) throws IOException, UnionPayPaymentException {
		
		// Without an open device this returns null instead of throwing, while an open device that
		// gives no response raises error 27.
		if (mDevice == null) {
			return null;
		}
		
		byte[] inbuffer = mDevice.sendCommand(apdu);
		
		if (inbuffer == null) {
			throw new UnionPayPaymentException(27);
		}

		return inbuffer;
	}

	public void destroy(Context ctx) {

		if (mDevice != null)
			mDevice.destroy(ctx);
	}
}
