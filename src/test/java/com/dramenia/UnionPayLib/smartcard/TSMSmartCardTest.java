/*
 * Drives TSMSmartCard against a service bound through Robolectric. install() registers a service
 * for the TSM intent action, and bind() starts it and idles the main looper so the connection
 * callback runs. sendCommand then passes APDUs with a channel number to the service, which hands
 * them to a scripted card and records the channels it used and closed. TSMSmartCard is a
 * singleton, so tearDown destroys any bound service and resets mChannelID for the next test.
 */
package com.dramenia.UnionPayLib.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.dramenia.UnionPayLib.UPPCardAppInterface;
import com.dramenia.UnionPayLib.util.Constants;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.Card;
import stubs.TsmService;

/** The card reached through the TSM app's bound service. */
@RunWith(RobolectricTestRunner.class)
public class TSMSmartCardTest {

	static final ComponentName TSM = new ComponentName("com.tsm.app", "com.tsm.app.PBOCService");
	/**
	 * The SELECT that hasTsm sends; its scripted reply decides the answer.
	 */
	static final String TSM_SELECT = "00A4040010A000000333010101";
	static final String CSN = "0102030405060708090A";

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Card card = new Card();
	private final TsmService service = new TsmService(card);
	private final TSMSmartCard tsm = TSMSmartCard.getInstance();

	@After
	public void tearDown() {
		// destroy is called only while a service is bound.
		if (tsm.TsmServiceStarted()) {
			tsm.destroy(app);
		}
		tsm.mChannelID = 0;
		UPPCardAppInterface.getInstance();
	}

	private void install() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(TSM);
		pm.addIntentFilterForService(TSM, new IntentFilter("com.unionpay.mobile.tsm.PBOCService"));
		shadowOf(app).setComponentNameAndServiceForBindService(TSM, service);
	}

	private void bind() {
		install();
		assertTrue(tsm.startService(app));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startServiceBindsTheInstalledTsmServiceByItsPackage() {
		// With no service installed the bind fails at once.
		assertFalse(tsm.startService(app));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tsm.TsmServiceStarted());

		install();
		assertTrue(tsm.startService(app));
		assertFalse("the bind completes on the main looper", tsm.TsmServiceStarted());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tsm.TsmServiceStarted());
		// The start intent names the TSM package.
		assertEquals(TSM.getPackageName(), shadowOf(app).getNextStartedService().getPackage());
	}

	@Test
	public void sendCommandGoesAsHexOnTheChannelCappedAtFour() throws Exception {
		card.script("00B0", CSN + "9000");
		bind();
		// Lower-case hex input reaches the card in upper case, and the whole reply, status word
		// included, is returned.
		assertArrayEquals(HEX.parseHex(CSN + "9000"), tsm.sendCommand(HEX.parseHex("00b082000a")));
		tsm.mChannelID = 4;
		// Channel 4 is passed as it is, while channel 5 reaches the service as 3.
		tsm.sendCommand("00B0");
		tsm.mChannelID = 5;
		tsm.sendCommand("00B0");

		assertEquals("00B082000A", card.sent().get(0));
		assertEquals(Arrays.asList(0, 4, 3), service.channels);
	}

	@Test
	public void hasTsmAsksTheServiceAndAnUnboundServiceAnswersNull() throws Exception {
		// Before binding, sendCommand returns null and hasTsm returns false.
		assertNull(tsm.sendCommand("00B0"));
		assertFalse(tsm.hasTsm());
		bind();
		// 0601 and AB09000000 count as present, while 9000 and an empty reply count as absent.
		card.script(TSM_SELECT, "0601");
		assertTrue(tsm.hasTsm());
		card.script(TSM_SELECT, "AB09000000");
		assertTrue(tsm.hasTsm());
		card.script(TSM_SELECT, "9000");
		assertFalse(tsm.hasTsm());
		card.script(TSM_SELECT, "");
		assertFalse("an empty reply comes back as one zero byte", tsm.hasTsm());
	}

	@Test
	public void closeClosesTheCurrentChannelAndDestroyUnbindsAndStops() throws Exception {
		bind();
		tsm.mChannelID = 2;
		// close closes whichever channel is currently set.
		tsm.close();
		assertEquals(Arrays.asList(2), service.closedChannels);

		tsm.destroy(app);
		ShadowApplication shadowApp = shadowOf(app);
		assertFalse(tsm.TsmServiceStarted());
		assertEquals(1, shadowApp.getUnboundServiceConnections().size());
		assertEquals(TSM.getPackageName(), shadowApp.getNextStoppedService().getPackage());
		// After destroy, close reaches no service, so the closed list stays at one.
		tsm.close();
		assertEquals(1, service.closedChannels.size());
	}

	@Test
	public void getCsnOverTsmReadsOnTheReadersChannel() throws Exception {
		card.script("02A40400", "9000").script("02B08200", CSN + "9000");
		bind();
		UPPCardAppInterface cai = UPPCardAppInterface.getInstance();
		// The static device type is set to TSM so that getCSN goes through the TSM reader.
		Constants.SMARTDEVICE_TYPE = SmartCardType.TSM;
		// Channel 2 puts 02 in the class byte of both the SELECT and the READ BINARY.
		SmartCardReader.getInstance(SmartCardType.TSM).setChannel(2);

		assertEquals(CSN, cai.getCSN(app));
		assertEquals(Arrays.asList("02A404000FA0000003334355502D4D4F42494C4500", "02B082000A"), card.sent());
		assertEquals(Arrays.asList(2, 2), service.channels);
		// getCSN closes the channel when it is done.
		assertEquals(Arrays.asList(2), service.closedChannels);
	}
}
