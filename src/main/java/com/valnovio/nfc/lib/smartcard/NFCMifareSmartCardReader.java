/*
 * Wraps Android NFC foreground dispatch and IsoDep to exchange APDUs with a bank card through one
 * lazily created shared instance. The activity calls resume and pause to turn dispatch on and off
 * with the filters built in init. When the activity receives a tag, prepareSend(tag) must run to
 * obtain and connect the IsoDep before sendCommand can send anything. A failed transceive sets
 * mIsTagLost, which makes isConnect report false until the next prepareSend clears it.
 */
package com.valnovio.nfc.lib.smartcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import com.dramenia.UnionPayLib.util.Constants;

import java.io.IOException;

/**
 * 单例NFC读卡器：通过前台分发接收卡片，并用IsoDep与银行卡交换APDU。
 */

@SuppressLint("NewApi")
public class NFCMifareSmartCardReader {
	private Tag mTag;
	/*
	 * includes an Intent to launch when tags that match the filters are scanned
	 * in the foreground
	 */
	private PendingIntent mPendingIntent;
	/*
	 * used in the foreground to give priority to an activity
	 */
	private IntentFilter[] mFilters;
	/*
	 * used in the foreground to select which tags an activity wishes to handle
	 */
	private String[][] mTechLists;

	private NfcAdapter mAdapter;
	private static NFCMifareSmartCardReader mSelf = null;
	private IsoDep mIsoDep;
	/**
	 * Set when transceive throws and cleared by prepareSend; isConnect checks it first, so a card
	 * that failed mid-exchange reads as disconnected even if IsoDep still claims a connection.
	 */
	private boolean mIsTagLost = false;

	private NFCMifareSmartCardReader() {
		init();
	}

	public static NFCMifareSmartCardReader getInstance() {
		if (mSelf == null) {
			mSelf = new NFCMifareSmartCardReader();
		}
		return mSelf;
	}

	public void init() {
		// The context comes from the shared Constants field, so it must be set before the first
		// getInstance call.
		Context context = Constants.context;

		mAdapter = NfcAdapter.getDefaultAdapter(context); // 得到手机NFC适配器

		// Setup an intent filter for NDEF tags of any MIME type

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}
		// Dispatch matches NDEF discoveries of any MIME type, plus the tech list below, which
		// takes tags exposing both NfcA and IsoDep; resume passes both to
		// enableForegroundDispatch.
		mFilters = new IntentFilter[] { ndef, };

		// Setup a tech list for NfcA tags that also support IsoDep
		mTechLists = new String[][] { new String[] { NfcA.class.getName(),
				IsoDep.class.getName() } };
	}

	public void open() throws IOException {
	}

	public void close() {
		try {
			if (mIsoDep != null) {
				mIsoDep.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void resume(Activity context) {
		if (mAdapter != null) {
			// SINGLE_TOP relaunches the same activity class, so a scanned tag reaches the running
			// instance instead of starting a new one.
			mPendingIntent = PendingIntent.getActivity(context, 0, new Intent(
					context, context.getClass()).addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			mAdapter.enableForegroundDispatch(context, mPendingIntent, mFilters,
					mTechLists);
		}
	}

	public void pause(Activity context) {
		if (mAdapter != null) {
			mAdapter.disableForegroundDispatch(context);
		}
	}

	public byte[] getDevInfo() throws IOException {
		return null;
	}

	public byte[] resetDevice() throws IOException {
		return null;
	}

	public byte[] sendCommand(byte[] command) throws IOException {
		// Fails before transceive when prepareSend was never called or the link has dropped.
		if (mIsoDep == null || !mIsoDep.isConnected()) {
			throw new IOException("未检测到银行卡！");
		}

		byte[] response = null;
		try {
			response = mIsoDep.transceive(command);
		} catch (IOException e) {
			e.printStackTrace();
			// 当发生异常时，标记卡已经丢失。
			mIsTagLost = true;
			
			// The original exception is rethrown after flagging, so the caller sees the failure
			// while isConnect now reports false.
			throw e;
		}
		
		return response;
	}

	public void destroy(Context context) {

	}

	public void prepareSend(Tag a_tag) throws IOException {
		this.mIsTagLost = false;
		this.mTag = a_tag;
		// IsoDep.get returns null when the tag has no IsoDep technology.
		mIsoDep = IsoDep.get(mTag);

		if (mIsoDep == null) {
			throw new IOException("刷卡错误！");
		}

		if (!mIsoDep.isConnected()) {
			try {
				// If connect fails the exception is only logged, and later sendCommand calls throw
				// because isConnected stays false.
				mIsoDep.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isConnect() {
		if(mIsTagLost) {
			return false;
		}
		
		if (mIsoDep != null) {
			if (mIsoDep.isConnected()) {
				return true;
			} else {
				// Drops the stale handle, so sendCommand fails its null check until prepareSend
				// supplies a new tag.
				mIsoDep = null;
				return false;
			}
		}

		return false;
	}
}
