/*
 * Gives the audio-jack POS the same set of calls as the other card devices by passing each call
 * unchanged to one ViposSmartProtocol. That protocol is created together with the single instance.
 * init must hand over a context before open, and destroy hands a context back to the protocol when
 * the device is torn down.
 */
package com.dramenia.UnionPayLib.smartcard;

import android.content.Context;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.vipos.ViposSmartProtocol;

import java.io.IOException;

/**
 * Singleton that forwards every SeInterface call to one ViposSmartProtocol, the audio-jack POS.
 */
public class ViposSmartCard implements SeInterface
{
	private static ViposSmartCard mSelf;
	private ViposSmartProtocol mViposSmartProtocol;

	public static ViposSmartCard getInstance()
	{
		// The instance is created on the first call and returned on every later call, so all
		// callers share one protocol and its state.
		if (mSelf == null)
		{
			mSelf = new ViposSmartCard();
		}
		return mSelf;
	}

	private ViposSmartCard()
	{
		mViposSmartProtocol = new ViposSmartProtocol();
	}

	/**
	 * The protocol needs the context to reach the audio service when it opens.
	 */
	public void init(Context context)
	{
		mViposSmartProtocol.init(context);
	}

	public void open() throws UnionPayPaymentException, IOException
	{
		mViposSmartProtocol.open();
	}

	public void close() throws IOException, UnionPayPaymentException
	{
		mViposSmartProtocol.close();
	}

	public byte[] resetDevice() throws IOException, UnionPayPaymentException
	{
		return mViposSmartProtocol.resetDevice();
	}

	public byte[] getDevInfo() throws IOException, UnionPayPaymentException
	{
		return mViposSmartProtocol.getDevInfo();
	}

	public byte[] sendCommand(byte[] sendBuf) throws IOException, UnionPayPaymentException
	{
		return mViposSmartProtocol.sendCommand(sendBuf);
	}

	public byte getDevType()
	{
		return mViposSmartProtocol.getDevType();
	}

	public void destroy(Context context)
	{
		mViposSmartProtocol.destroy(context);
	}

	/**
	 * These SD-card search members give fixed answers on this device (null, 0, or nothing), so
	 * code reading them gets no mount root from it.
	 */
	public String[] GetSDCardMountRoots()
	{
		return null;
	}

	public int getSearchIndex()
	{
		return 0;
	}

	public void resetSearchIndex()
	{
	}

	public String getmSmartCardRoot()
	{
		return null;
	}
}
