/*
 * Checks under Robolectric that SCApplication's on-screen log wraps each setText call in its own
 * block, and that reset empties the log but leaves the view's text as it is. It also checks that
 * BankCardInfo's setters are expected to ignore null.
 */
package com.galtebex.signaturecertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app side's on-screen log and its card model. */
@RunWith(RobolectricTestRunner.class)
public class SCApplicationTest {

	@Test
	public void logShowsEachTextAsItsOwnBlockUntilReset() {
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		// SCApplication is a shared singleton, so reset comes first to drop any text that earlier
		// tests logged.
		SCApplication app = SCApplication.getInstance();
		app.reset();
		app.setTextView1(view);

		app.setText("powerUp");
		app.setText("csn = 01");
		// Each text is appended as a newline, the text and a newline, so "powerUp" gives
		// "\npowerUp\n" and the next block follows it directly.
		assertEquals("\npowerUp\n\ncsn = 01\n", view.getText().toString());
		app.reset();
		assertEquals("the view keeps its text until the next setText", "\npowerUp\n\ncsn = 01\n", view.getText().toString());
		app.setText("done");
		assertEquals("\ndone\n", view.getText().toString());
	}

	@Test
	public void cardModelKeepsItsTextWhenGivenNull() {
		BankCardInfo card = new BankCardInfo("6222000011112222");
		card.setBankName("ICBC");
		// Null given to setBankName or setCardNo is expected to keep the earlier value. The card
		// id was never set, so setCardId(null) leaves it null.
		card.setBankName(null);
		card.setCardNo(null);
		card.setCardId(null);

		assertEquals("ICBC", card.getBankName());
		assertEquals("6222000011112222", card.getCardNo());
		assertNull(card.getCardId());
		assertNull(card.getLastUseTime());
	}
}
