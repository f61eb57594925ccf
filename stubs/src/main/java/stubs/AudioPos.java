package stubs;

import com.sunyard.ipos.Apdu;
import com.sunyard.ipos.Command;
import com.sunyard.ipos.Connect;
import com.sunyard.ipos.Info;

/**
 * Stand-in for the audio-jack POS device behind the com.sunyard.ipos SDK stand-in. A test or the
 * example attaches one. It accepts or refuses a connection, answers Info with a 53-byte block whose
 * byte 52 is its device type, and passes each APDU to its card; with no card, an APDU fails.
 */
public class AudioPos {

	public static volatile AudioPos attached;

	private final boolean mAcceptsConnection;
	private final byte mDeviceType;
	private final Card mCard;

	public AudioPos(boolean acceptsConnection, int deviceType, Card card) {
		mAcceptsConnection = acceptsConnection;
		mDeviceType = (byte) deviceType;
		mCard = card;
	}

	public void handle(Command command) {
		if (command instanceof Connect && !mAcceptsConnection) {
			command.onFail(1);
		} else if (command instanceof Info) {
			byte[] info = new byte[53];
			info[52] = mDeviceType;
			command.onSuccess(info);
		} else if (command instanceof Apdu) {
			if (mCard == null) {
				command.onFail(2);
			} else {
				command.onSuccess(mCard.transmit(((Apdu) command).getApdu()));
			}
		} else {
			command.onSuccess(new byte[0]);
		}
	}
}
