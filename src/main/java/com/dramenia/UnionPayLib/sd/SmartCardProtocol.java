/*
 * Finds a mount root that holds the card's I/O file and keeps that file open. Each command then
 * runs as a blocking request-reply exchange through the file. open must succeed before any
 * exchange, and connect must run before getResetResponse returns anything other than null. close
 * drops the file, so later exchanges fail with error 20 until open runs again. The search index
 * outlives open and close: a repeated open resumes after the last root it took, until
 * resetSearchIndex sets it back to zero.
 */
package com.dramenia.UnionPayLib.sd;

import android.os.Environment;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Transport to a secure-element microSD card, reached through its I/O file (IO_FILE_NAME) on the
 * mount root that holds the card. Each exchange writes one request frame into the file and waits,
 * at most REPLY_TIMEOUT ms, for the card to write its reply frame back into it.
 * <p>
 * Frame: a kind byte, a two-byte big-endian data length, then the data. Requests: KIND_CONNECT
 * (the reply carries the ATR), KIND_DISCONNECT and KIND_PPS (an empty reply acknowledges them),
 * KIND_DEVINFO (the reply carries the device information) and KIND_APDU (the data is the command,
 * the reply its response with the status word). A reply has its request's kind with REPLY_FLAG set.
 * Both sides write the kind byte last, so a frame is whole once its kind shows.
 */
public class SmartCardProtocol {

	public static final String IO_FILE_NAME = "SE_IO.DAT";
	public static final int KIND_CONNECT = 0x01;
	public static final int KIND_DISCONNECT = 0x02;
	public static final int KIND_PPS = 0x03;
	public static final int KIND_DEVINFO = 0x04;
	public static final int KIND_APDU = 0x05;
	public static final int REPLY_FLAG = 0x80;
	/**
	 * The wait is given in milliseconds; with the 5 ms poll below, a reply that never comes costs
	 * about 600 polls before error 20.
	 */
	private static final long REPLY_TIMEOUT = 3000;
	private static final long POLL_INTERVAL = 5;

	/**
	 * Position in the root list where the next open starts looking; close leaves it unchanged.
	 */
	private int mSearchIndex = 0;
	private String mSmartCardRoot;
	private RandomAccessFile mIoFile;
	/**
	 * Stays null until a connect exchange succeeds.
	 */
	private byte[] mResetResponse;

	/**
	 * The external storage directory, then each path of SECONDARY_STORAGE (colon-separated).
	 */
	public String[] GetSDCardMountRoots() {
		ArrayList<String> roots = new ArrayList<String>();
		// The external storage directory always comes first, so a card there wins over any
		// secondary root.
		roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String root : secondary.split(":")) {
				// Skips the empty pieces that a doubled or trailing colon leaves after split.
				if (root.length() > 0) {
					roots.add(root);
				}
			}
		}
		return roots.toArray(new String[roots.size()]);
	}

	public String[] getALLRootPath() {
		return GetSDCardMountRoots();
	}

	/**
	 * Takes the first mount root, from the search index on, that holds the card's I/O file, and
	 * moves the index past it; error 20 when no root from there on holds one.
	 */
	public void open() throws UnionPayPaymentException, IOException {
		String[] roots = GetSDCardMountRoots();
		while (mSearchIndex < roots.length) {
			// The index moves on before the check, so roots without the file are never tried
			// twice. Example: with roots [external, secondary] and the file only on secondary, the
			// loop ends with the index at 2 and the secondary root open.
			mSmartCardRoot = roots[mSearchIndex++];
			File ioFile = new File(mSmartCardRoot, IO_FILE_NAME);
			if (ioFile.exists()) {
				mIoFile = new RandomAccessFile(ioFile, "rw");
				return;
			}
		}
		throw new UnionPayPaymentException(20);
	}

	public void close() throws IOException {
		if (mIoFile != null) {
			mIoFile.close();
			mIoFile = null;
		}
	}

	public void connect() throws UnionPayPaymentException, IOException {
		mResetResponse = exchange(KIND_CONNECT, new byte[0]);
	}

	public void disconnect() throws UnionPayPaymentException, IOException {
		exchange(KIND_DISCONNECT, new byte[0]);
	}

	public void pps() throws UnionPayPaymentException, IOException {
		exchange(KIND_PPS, new byte[0]);
	}

	public byte[] getDevInfo() throws UnionPayPaymentException, IOException {
		return exchange(KIND_DEVINFO, new byte[0]);
	}

	public byte[] sendApduCommand(byte[] command) throws UnionPayPaymentException, IOException {
		return exchange(KIND_APDU, command);
	}

	/**
	 * The ATR of the last connect.
	 */
	public byte[] getResetResponse() {
		return mResetResponse;
	}

	public int getSearchIndex() {
		return mSearchIndex;
	}

	public void resetSearchIndex() {
		mSearchIndex = 0;
	}

	public String getmSmartCardRoot() {
		return mSmartCardRoot;
	}

	/**
	 * Error 20 when the card is not open or gives no reply in time.
	 */
	private byte[] exchange(int kind, byte[] data) throws UnionPayPaymentException, IOException {
		if (mIoFile == null) {
			throw new UnionPayPaymentException(20);
		}
		// Truncating first removes the previous reply, so no stale bytes trail the shorter new
		// frame.
		mIoFile.setLength(0);
		// The kind byte goes out as 0 first, so the frame is not yet whole. The length is written
		// high byte then low byte and only its low 16 bits are kept: a 261-byte command gives 01
		// 05.
		mIoFile.write(new byte[] { 0, (byte) (data.length >> 8), (byte) data.length });
		mIoFile.write(data);
		mIoFile.seek(0);
		mIoFile.write(kind);
		long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
		while (System.currentTimeMillis() < deadline) {
			mIoFile.seek(0);
			// The length check keeps the header read inside the file. Only the reply kind matches:
			// for an APDU that is 0x85, while the request's own 0x05 never does.
			if (mIoFile.length() >= 3 && mIoFile.read() == (kind | REPLY_FLAG)) {
				// readUnsignedShort takes the two length bytes big-endian. If the file holds fewer
				// data bytes than that, readFully throws EOFException out of exchange.
				byte[] reply = new byte[mIoFile.readUnsignedShort()];
				mIoFile.readFully(reply);
				return reply;
			}
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once and reports the same error 20 as a timeout.
				break;
			}
		}
		throw new UnionPayPaymentException(20);
	}
}
