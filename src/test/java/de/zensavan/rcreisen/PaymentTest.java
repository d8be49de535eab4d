/*
 * Robolectric tests for the Payment screen opened from Books. They check that all four methods are
 * offered, that a chosen card with number and expiry goes back to Books and fills the form again
 * on reopening, and the errors for empty debit fields, no card type and bad or past expiry values.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends TravelTest {

	/**
	 * Returns a card-type view by position from layoutCC, which holds three card types.
	 */
	static View card(Payment payment, int position) {
		return ((ViewGroup) payment.findViewById(R.id.layoutCC)).getChildAt(position);
	}

	static CharSequence error(Payment payment, int id) {
		return ((TextView) payment.findViewById(id)).getError();
	}

	@Test
	public void offersTheMethodsChecksTheCardAndRefillsTheChoice() throws Exception {
		Books books = books(7, 1, 0);
		click(books, R.id.btPayment);
		// The request is kept so the result can be delivered back to Books as its answer.
		Intent request = shadowOf(books).peekNextStartedActivity();
		Payment payment = next(books, Payment.class);
		for (int id : new int[] { R.id.rbWire, R.id.rbTourOp, R.id.rbDebit, R.id.rbCC })
			assertEquals(View.VISIBLE, payment.findViewById(id).getVisibility());
		assertEquals(3, ((ViewGroup) payment.findViewById(R.id.layoutCC)).getChildCount());

		click(payment, R.id.rbCC);
		assertEquals(View.VISIBLE, payment.findViewById(R.id.tbCC).getVisibility());
		// Card 1 is MasterCard; the result carries payment 4, the card name and the expiry.
		card(payment, 1).performClick();
		idle();
		type(payment, R.id.txtAccNo, "5500000000000004");
		type(payment, R.id.txtExpires, "1299");
		click(payment, R.id.btNext);
		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
		Intent choice = shadowOf(payment).getResultIntent();
		assertEquals(4, choice.getIntExtra("payment", 0));
		assertEquals("MasterCard", choice.getStringExtra("cc"));
		assertEquals("1299", choice.getStringExtra("expires"));
		shadowOf(books).receiveResult(request, Activity.RESULT_OK, choice);
		assertEquals(books.getString(R.string.creditcard), text(books, R.id.btPayment));

		// Reopening Payment gets the earlier choice back: card method checked, card type, number
		// and expiry refilled.
		click(books, R.id.btPayment);
		Payment again = next(books, Payment.class);
		assertTrue(((RadioButton) again.findViewById(R.id.rbCC)).isChecked());
		assertEquals("MasterCard", again.selCC.getText().toString());
		assertEquals("5500000000000004", text(again, R.id.txtAccNo));
		assertEquals("1299", text(again, R.id.txtExpires));
	}

	@Test
	public void refusesEmptyDebitFieldsAndIncompleteCards() throws Exception {
		Books books = books(7, 1, 0);
		click(books, R.id.btPayment);
		Payment payment = next(books, Payment.class);
		String fill = payment.getString(R.string.fillthefield);
		// Debit with empty fields marks account number, bank code and bank name with fillthefield.
		click(payment, R.id.rbDebit);
		click(payment, R.id.btNext);
		assertEquals(fill, error(payment, R.id.txtDDAccNo));
		assertEquals(fill, error(payment, R.id.txtBankCode));
		assertEquals(fill, error(payment, R.id.txtBankName));

		// A card number and expiry without a chosen card type give the selectcc toast.
		click(payment, R.id.rbCC);
		type(payment, R.id.txtAccNo, "4111111111111111");
		type(payment, R.id.txtExpires, "1299");
		click(payment, R.id.btNext);
		assertEquals(payment.getString(R.string.selectcc), ShadowToast.getTextOfLatestToast());

		card(payment, 0).performClick();
		// "123" and "12/29" fail the format, while "0120" passes it but is reported as expired;
		// the screen stays open.
		type(payment, R.id.txtExpires, "123");
		click(payment, R.id.btNext);
		assertEquals(payment.getString(R.string.errexpirationdate), error(payment, R.id.txtExpires));
		type(payment, R.id.txtExpires, "12/29");
		click(payment, R.id.btNext);
		assertEquals(payment.getString(R.string.errexpirationdate), error(payment, R.id.txtExpires));
		type(payment, R.id.txtExpires, "0120");
		click(payment, R.id.btNext);
		assertEquals(payment.getString(R.string.errexpired), error(payment, R.id.txtExpires));
		assertFalse(payment.isFinishing());
	}
}
