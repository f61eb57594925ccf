package stubs;

import com.unionpay.mobile.tsm.connect.IRemoteApdu;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in for the TSM app's bound service (a host program not available here): it passes each hex
 * APDU to its card and returns the hex reply, and records the channel of each APDU and each channel
 * closed.
 */
public class TsmService extends IRemoteApdu.Stub {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final Card mCard;
	public final List<Integer> channels = new ArrayList<Integer>();
	public final List<Integer> closedChannels = new ArrayList<Integer>();

	public TsmService(Card card) {
		mCard = card;
	}

	public String writeApdu(String apdu, int channel) {
		channels.add(channel);
		return HEX.formatHex(mCard.transmit(HEX.parseHex(apdu)));
	}

	public void closeChannel(int channel) {
		closedChannels.add(channel);
	}
}
