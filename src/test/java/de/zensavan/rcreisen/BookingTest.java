package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class BookingTest extends TravelTest {

	@Test
	public void booksTheOfferOnceAndUnwindsTheScreens() throws Exception {
		Books books = books(5, 0, 0);
		fill(books);
		payByDebit(books);
		Booking booking = book(books);
		assertEquals(booking.getString(R.string.booked), text(booking, R.id.txtBooking));

		Booking again = start(Booking.class, booking.getIntent());
		idleUntil(() -> text(again, R.id.txtBooking).length() > 0);
		assertEquals("The offer " + books.getIntent().getStringExtra("book") + " has been booked already.",
				text(again, R.id.txtBooking));

		click(booking, R.id.btNewBoking);
		assertEquals(3, shadowOf(booking).getResultCode());
		click(again, R.id.btExit);
		assertEquals(2, shadowOf(again).getResultCode());
		shadowOf(books).receiveResult(booking.getIntent(), 2, null);
		assertEquals(2, shadowOf(books).getResultCode());
		assertTrue(books.isFinishing());

		Main main = start(Main.class, null);
		click(main, R.id.btNext);
		Intent details = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(details, 3, null);
		assertFalse(main.isFinishing());
		shadowOf(main).receiveResult(details, 2, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void handsACouponMessageBackToTheCouponField() throws Exception {
		Books books = books(5, 1, 0);
		fill(books);
		payByDebit(books);
		type(books, R.id.txtCoupon, "NOPE");
		Booking booking = book(books);
		assertTrue(booking.isFinishing());
		assertEquals(4, shadowOf(booking).getResultCode());
		Intent message = shadowOf(booking).getResultIntent();
		assertEquals("Der Coupon NOPE ist ungueltig.", message.getStringExtra("msg"));

		shadowOf(books).receiveResult(booking.getIntent(), 4, message);
		assertEquals("Der Coupon NOPE ist ungueltig.", ((EditText) books.findViewById(R.id.txtCoupon)).getError());
		assertFalse(books.isFinishing());
	}
}
