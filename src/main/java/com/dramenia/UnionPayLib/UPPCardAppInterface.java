/*
 * Reads a card serial number through a process-wide singleton, with a lock around each read.
 * getInstance selects the SD reader type and fetches the static reader, so it must run before
 * getCSN. init stores the Android context and resets PBOC state. Card setup powers up, selects the
 * application, optionally verifies, and saves the reader root path to shared preferences, writing
 * an empty path when setup fails.
 */
package com.dramenia.UnionPayLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dramenia.UnionPayLib.basestructer.PBOCContext;
import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.smartcard.SmartCardReader;
import com.dramenia.UnionPayLib.smartcard.SmartCardType;
import com.dramenia.UnionPayLib.smartcard.TSMSmartCard;
import com.dramenia.UnionPayLib.util.Constants;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UPPCardAppInterface {

	private static final String TAG = "JT";
	/**
	 * A serial equal to this value is treated as a failed read and retried.
	 */
	private static final String EMPTY_CSN = "00000000000000000000";
	private Lock mLock = new ReentrantLock();
	private static UPPCardAppInterface mSelf = new UPPCardAppInterface();
	private static SmartCardReader mSmartCardReader;

	public static String TSM_AID = "";

	private UPPCardAppInterface() {
	}

	public static UPPCardAppInterface getInstance() {
		// Runs on every getInstance call, so the device type is set back to SD each time.
		Constants.SMARTDEVICE_TYPE = SmartCardType.SD;
		mSmartCardReader = SmartCardReader
				.getInstance(Constants.SMARTDEVICE_TYPE);
		return mSelf;
	}

	public static void init(Context ctx) {
		Constants.context = ctx;
		PBOCContext.resetPBOC();
	}

	private void initSmartCard(boolean isVerify)
			throws UnionPayPaymentException, IOException {
		try {
			mSmartCardReader.powerUp();
			Log.i(TAG, "powerUp");
			mSmartCardReader.selectCupmobile();
			Log.i(TAG, "selectCupmobile");
			if (isVerify) {
				mSmartCardReader.verify();
			}
			String path = mSmartCardReader.getmSmartCardRoot();
			Log.i(TAG, "path = " + path);
			SharedPreferences mysharedpreferences = Constants.context
					.getSharedPreferences(Constants.PATH, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mysharedpreferences.edit();
			editor.putString(Constants.PATH, path);
			editor.commit();
		} catch (UnionPayPaymentException e) {
			SharedPreferences mysharedpreferences = Constants.context
					.getSharedPreferences(Constants.PATH, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mysharedpreferences.edit();
			editor.putString(Constants.PATH, "");
			editor.commit();
			// 读卡器错误时尝试下一个挂载点
			if (e.getErrorCode() == 20) {
				if (mSmartCardReader.getSearchIndex() < mSmartCardReader
						.GetSDCardMountRoots().length) {
					mSmartCardReader.powerDownNoReset();
					initSmartCard(isVerify);
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		} finally {
			mSmartCardReader.resetSearchIndex();
		}
	}

	public String getCSN(Context ctx) throws UnionPayPaymentException,
			IOException {
		String csn = "";
		try {
			init(ctx);
			mLock.lock();
			if (Constants.SMARTDEVICE_TYPE == SmartCardType.TSM) {
				// 等待tsm service 启动
				int timeout = 0;
				// Waits at most 30 polls of 100 ms, about 3 seconds, then continues whether or not
				// the service started.
				while (!TSMSmartCard.getInstance().TsmServiceStarted()
						&& timeout < 30) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					timeout++;
				}
			}

			initSmartCard(false);
			int retry = 0;
			// retry is incremented in the test, so there are at most three reads; after the third
			// empty result retry equals 3 and code 19 is thrown.
			while (retry++ < 3) {
				csn = mSmartCardReader.getCardSerialNumber();
				if (!csn.equals(EMPTY_CSN)) {
					break;
				}
				if (retry >= 3) {
					throw new UnionPayPaymentException(19);
				}
			}
			Log.i(TAG, "csn = " + csn);
		} finally {
			// Powers down and releases the lock whether the read succeeded or threw.
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
		return csn;
	}

}
