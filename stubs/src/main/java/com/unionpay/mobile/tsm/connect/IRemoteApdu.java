package com.unionpay.mobile.tsm.connect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the TSM app's binder interface (the TSM app is not available here): APDUs go to
 * the phone's secure element as hex strings on a logical channel. Only the in-process binder is
 * served.
 */
public interface IRemoteApdu extends IInterface {

	String writeApdu(String apdu, int channel) throws RemoteException;

	void closeChannel(int channel) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteApdu {

		private static final String DESCRIPTOR = "com.unionpay.mobile.tsm.connect.IRemoteApdu";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteApdu asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A binder from another process gives null here, where an AIDL-generated Stub would
			// wrap it in a proxy.
			return (IRemoteApdu) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
