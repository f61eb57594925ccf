package stubs;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a secure element or bank-card chip (a device): it answers each APDU with the reply
 * scripted for the longest matching command prefix, records every APDU it was sent, and answers
 * 6D00 to anything unscripted. It has no card logic of its own.
 */
public class Card {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final Map<String, String> mScript = new LinkedHashMap<String, String>();
	private final List<String> mSent = new ArrayList<String>();

	/**
	 * Commands starting with the hex prefix are answered with the hex reply.
	 */
	public synchronized Card script(String commandPrefix, String reply) {
		mScript.put(commandPrefix.toUpperCase(), reply);
		return this;
	}

	public synchronized byte[] transmit(byte[] apdu) {
		String command = HEX.formatHex(apdu);
		mSent.add(command);
		String prefix = "";
		String reply = "6D00";
		for (Map.Entry<String, String> entry : mScript.entrySet()) {
			if (command.startsWith(entry.getKey()) && entry.getKey().length() >= prefix.length()) {
				prefix = entry.getKey();
				reply = entry.getValue();
			}
		}
		return HEX.parseHex(reply);
	}

	/**
	 * Every APDU sent so far, in upper-case hex.
	 */
	public synchronized List<String> sent() {
		return new ArrayList<String>(mSent);
	}
}
