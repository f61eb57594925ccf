/*
 * Drives the NFCMifareSmartCardReader singleton under Robolectric's NFC shadows. Before each test,
 * setUp points Constants.context at the test application, reports NFC hardware present and re-runs
 * init. One test checks that resume enables foreground dispatch for NDEF text/plain with the NfcA
 * plus IsoDep tech list, and that pause disables it. The other tests connect mock tags through
 * prepareSend and script the card's replies through the reader's private IsoDep field. A tag
 * without IsoDep, or a failed exchange, is expected to leave the reader unconnected until the next
 * tag.
 */
package com.valnovio.nfc.lib.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.dramenia.UnionPayLib.util.Constants;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The bank card read over NFC with IsoDep. */
@RunWith(RobolectricTestRunner.class)
public class NFCMifareSmartCardReaderTest {

	private static final HexFormat HEX = HexFormat.of();
	/**
	 * A SELECT by name: class 00, INS A4, P1 04, P2 00, then Lc 0E (a 14-byte name), the name, and
	 * Le 00.
	 */
	static final byte[] SELECT_PPSE = HEX.parseHex("00A404000E325041592E5359532E444446303100");
	/**
	 * The test only checks that sendCommand returns these bytes unchanged.
	 */
	static final byte[] REPLY = HEX.parseHex("6F0A840E9000");

	private NFCMifareSmartCardReader reader;

	@Before
	public void setUp() {
		Constants.context = RuntimeEnvironment.getApplication();
		// Robolectric's NfcAdapter.getDefaultAdapter gives an adapter only when both the
		// package-manager feature and the shadow's hardware flag are set.
		shadowOf(Constants.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		reader = NFCMifareSmartCardReader.getInstance();
		// The reader is a singleton that outlives each test, so init is re-run after the flags are
		// reset here; one test turns the hardware flag off and calls init again.
		reader.init();
	}

	/**
	 * Each technology gets a null extras bundle, because new Bundle[n] holds n nulls. The id is a
	 * fixed four bytes and the service handle is 0.
	 */
	private static Tag tag(int... techs) {
		return Tag.createMockTag(new byte[] {1, 2, 3, 4}, techs, new Bundle[techs.length], 0);
	}

	/**
	 * Reads the private mIsoDep field by reflection, so renaming that field breaks this helper. It
	 * is called after prepareSend, because the field's value is taken at that moment, and the
	 * shadow then answers every transceive with reply.
	 */
	private void cardAnswers(byte[] reply) throws Exception {
		Field isoDep = NFCMifareSmartCardReader.class.getDeclaredField("mIsoDep");
		isoDep.setAccessible(true);
		shadowOf((IsoDep) isoDep.get(reader)).setTransceiveResponse(reply);
	}

	@Test
	public void resumeDispatchesNfcAIsoDepCardsToTheActivityAndPauseStops() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		reader.resume(activity);
		assertSame(activity, nfc.getEnabledActivity());
		IntentFilter[] filters = nfc.getFilters();
		assertEquals(1, filters.length);
		assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, filters[0].getAction(0));
		assertTrue(filters[0].hasDataType("text/plain"));
		assertArrayEquals(new String[][] {{NfcA.class.getName(), IsoDep.class.getName()}}, nfc.getTechLists());
		reader.pause(activity);
		assertSame(activity, nfc.getDisabledActivity());

		// With hardware reported missing and init re-run, resume and pause on a second activity
		// are expected to do nothing, so the shadow still names the first activity for both.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		reader.init();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		reader.resume(other);
		reader.pause(other);
		assertSame(activity, nfc.getEnabledActivity());
		assertSame(activity, nfc.getDisabledActivity());
	}

	@Test
	public void prepareSendConnectsTheCardAndSendCommandReturnsItsReply() throws Exception {
		reader.prepareSend(tag(TagTechnology.NFC_A, TagTechnology.ISO_DEP));
		cardAnswers(REPLY);
		assertArrayEquals(REPLY, reader.sendCommand(SELECT_PPSE));
		assertTrue(reader.isConnect());
	}

	@Test
	public void noIsoDepOrAFailedExchangeLeavesNoCardUntilTheNextTag() throws Exception {
		// The tag has NfcA but no IsoDep, so prepareSend is expected to throw, and sendCommand
		// then fails because no card is held.
		assertThrows(IOException.class, () -> reader.prepareSend(tag(TagTechnology.NFC_A)));
		assertThrows("no card", IOException.class, () -> reader.sendCommand(SELECT_PPSE));
		reader.prepareSend(tag(TagTechnology.NFC_A, TagTechnology.ISO_DEP));
		// No transceive response is scripted for this tag, so the exchange is expected to fail and
		// to drop the connection.
		assertThrows("the card gives no reply", IOException.class, () -> reader.sendCommand(SELECT_PPSE));
		assertFalse(reader.isConnect());
		// A fresh tag is enough to connect again after the failure.
		reader.prepareSend(tag(TagTechnology.NFC_A, TagTechnology.ISO_DEP));
		assertTrue(reader.isConnect());
	}
}
