package stubs;

import com.dramenia.UnionPayLib.sd.SmartCardProtocol;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for a secure-element microSD card (a device): it puts its I/O file on a mount root and,
 * from a thread of its own, answers each request frame written there in SmartCardProtocol's
 * framing: the ATR for connect, its card's reply for an APDU, an empty acknowledgement otherwise.
 * Removing it leaves the root empty.
 */
public class SdCard {

	private final File mIoFile;
	private final Card mCard;
	private final byte[] mAtr;
	private final Thread mThread;
	private volatile boolean mInserted = true;

	public SdCard(File root, Card card, byte[] atr) throws IOException {
		root.mkdirs();
		mIoFile = new File(root, SmartCardProtocol.IO_FILE_NAME);
		mIoFile.createNewFile();
		mCard = card;
		mAtr = atr;
		mThread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "sd-card");
		mThread.setDaemon(true);
		mThread.start();
	}

	public void remove() throws InterruptedException {
		mInserted = false;
		mThread.join();
		mIoFile.delete();
	}

	private void serve() {
		try (RandomAccessFile file = new RandomAccessFile(mIoFile, "rw")) {
			while (mInserted) {
				file.seek(0);
				int kind = file.length() >= 3 ? file.read() : 0;
				if (kind <= 0 || kind >= SmartCardProtocol.REPLY_FLAG) {
					Thread.sleep(1);
					continue;
				}
				byte[] request = new byte[file.readUnsignedShort()];
				file.readFully(request);
				byte[] reply = new byte[0];
				if (kind == SmartCardProtocol.KIND_CONNECT) {
					reply = mAtr;
				} else if (kind == SmartCardProtocol.KIND_APDU) {
					reply = mCard.transmit(request);
				}
				file.setLength(0);
				file.write(new byte[] { 0, (byte) (reply.length >> 8), (byte) reply.length });
				file.write(reply);
				file.seek(0);
				file.write(kind | SmartCardProtocol.REPLY_FLAG);
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
