/*
 * Implements the device hooks on top of an Ipos instance. Each hook submits a Connect, Disconnect,
 * Info or Apdu task, whose callbacks report through onSuccessed or onFailed, then blocks in
 * waitTimeout until it is notified or the limit passes. init must run first; until then every hook
 * does nothing.
 */
package com.dramenia.UnionPayLib.vipos;

import android.content.Context;

import com.sunyard.ipos.Apdu;
import com.sunyard.ipos.Connect;
import com.sunyard.ipos.Disconnect;
import com.sunyard.ipos.Info;
import com.sunyard.ipos.Ipos;

public class SunyardDevice extends AudioDevice {
	
	private static final String TAG = "SunyardDevice";
	
	private Ipos ipos;

	public void init(Context ctx) {
		if (ipos == null)
			ipos = new Ipos(ctx);
	}
	
	public void destroy(Context ctx) {
	}

	public void openDevice() {
		
		if (ipos != null) {
			ipos.execute(new Connect() {
				@Override
				public void onSuccess(byte[] data) {
					onSuccessed(null);
				}

				@Override
				public void onFail(int code) {
					onFailed("connect fail:" + Integer.toString(code));
				}
			});
			
			waitTimeout(1500);
		}
	}
	
	public void closeDevice() {
		
		if (ipos != null) {
			// Only success is handled, so a disconnect that never succeeds lets the wait run out,
			// and close then reports false.
			ipos.execute(new Disconnect() {
				@Override
				public void onSuccess(byte[] data) {
					onSuccessed(null);
				}
			});
			
			waitTimeout(1500);
		}
	}

	public void getInfoDevice() {
		if (ipos != null) {
			ipos.execute(new Info() {
				@Override
				public void onSuccess(byte[] data) {
		            // Keeps only the byte at offset 52 of the reply and places it at index 0 of a
		            // buffer as long as the reply; the rest stays zero.
		            byte[] resultData = new byte[data.length];
		            System.arraycopy(data, 52, resultData, 0, 1);
					onSuccessed(resultData);
				}

				@Override
				public void onFail(int code) {
					onFailed("info:failCode" + Integer.toString(code));
				}
			});
			
			waitTimeout(1500);
		}
	}
	
	public void sendCommandImp(byte[] pCardCmds) {
		if (ipos != null) {
			ipos.execute(new Apdu(pCardCmds) {
				@Override
				public void onSuccess(byte[] data) {
					onSuccessed(data);
				}

				@Override
				public void onFail(int code) {
					onFailed("apdu:failCode" + Integer.toString(code));
				}
			});
			
			// APDU exchanges get a 10.5 s limit, against 1.5 s for connect, disconnect and info.
			waitTimeout(10500);
		}
	}
	
	public void stopDevice() {
		if (ipos != null) {
			ipos.stop();
			// Waits the full 200 ms unless a pending callback notifies the lock sooner.
			waitTimeout(200);
		}
	}
}
