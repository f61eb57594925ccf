/*
 * Base for devices that work through asynchronous callbacks but are exposed through blocking
 * calls. Each public call first clears the shared result fields. It then calls a subclass hook
 * that starts the operation and waits on the lock. Finally it reads whatever onSuccessed or
 * onFailed stored. Subclasses must call waitTimeout inside the hook, so that the result is in
 * place before the public method returns. A callback that arrives after the timeout leaves the
 * values that were set before the call.
 */
package com.dramenia.UnionPayLib.vipos;

import android.content.Context;

public abstract class AudioDevice {

	protected static final String TAG = "AudioDevice";
	
	public abstract void init(Context ctx);
	public abstract void openDevice();
	public abstract void closeDevice();
	public abstract void getInfoDevice();
	public abstract void stopDevice();
	protected abstract void sendCommandImp(byte[] cmd);
	
	private Object lock = new Object();
	private boolean mReceiveOK = false;
	private byte[] mResponseData;
	
	public abstract void destroy(Context ctx);

	public boolean open() {

		mReceiveOK = false;
		openDevice();

		return mReceiveOK;
	}
	
	public boolean close() {
		mReceiveOK = false;
		closeDevice();
		return mReceiveOK;
	}
	
	public byte getDevInfo() {
		mResponseData = null;
		
		getInfoDevice();
		
		if (mResponseData != null) {
			// Clears the lowest bit of the first response byte, so 0x03 becomes 0x02; without a
			// response in time the result is 0.
			return (byte)(mResponseData[0] & 0xfe);
		}
		return 0;
	}
	
	public byte[] sendCommand(byte[] pCardCmds) {
		mResponseData = null;
		sendCommandImp(pCardCmds);

		return mResponseData;
	}
	
	protected void waitTimeout(int timeout) {
		
		synchronized (lock) {
			try {
				lock.wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onSuccessed(byte[] data) {
		mResponseData = data;
		mReceiveOK = true;
		
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	protected void onFailed(String errMessage) {
		mResponseData = null;
		mReceiveOK = false;
		
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	protected void setResponseData(byte[] data) {
		mResponseData = data;
	}
	
	protected void setReceiveOK(boolean ok) {
		mReceiveOK = ok;
	}
}
