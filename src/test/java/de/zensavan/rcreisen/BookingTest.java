/*
 * Robolectric tests for the Booking screen and for how its result codes travel back. A booking
 * goes through once and is refused the second time. Exit (2) closes Books and then Main, while New
 * booking (3) leaves Main open. A coupon rejection (4) returns a message that Books puts on the
 * coupon field. Failure paths run against a local HttpServer.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends TravelTest {

	@Test
	public void booksTheOfferOnceAndUnwindsTheScreens() throws Exception {
		Books books = books(5, 0, 0);
		fill(books);
		payByDebit(books);
		Booking booking = book(books);
		assertEquals(booking.getString(R.string.booked), text(booking, R.id.txtBooking));

		// Starting Booking again with the same intent makes the service answer that the offer is
		// booked already.
		Booking again = start(Booking.class, booking.getIntent());
		idleUntil(() -> text(again, R.id.txtBooking).length() > 0);
		assertEquals("The offer " + books.getIntent().getStringExtra("book") + " has been booked already.",
				text(again, R.id.txtBooking));

		// New booking finishes with 3 and Exit with 2, the codes Books and Main react to below.
		click(booking, R.id.btNewBoking);
		assertEquals(3, shadowOf(booking).getResultCode());
		click(again, R.id.btExit);
		assertEquals(2, shadowOf(again).getResultCode());
		// Books passes code 2 on and finishes, so the Exit travels down the stack of screens.
		shadowOf(books).receiveResult(booking.getIntent(), 2, null);
		assertEquals(2, shadowOf(books).getResultCode());
		assertTrue(books.isFinishing());

		// Mirrors Main.onActivityResult: 3 keeps the search screen open and 2 finishes it.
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
		// A refused coupon ends Booking at once with code 4 and the service text in the msg extra.
		assertTrue(booking.isFinishing());
		assertEquals(4, shadowOf(booking).getResultCode());
		Intent message = shadowOf(booking).getResultIntent();
		assertEquals("Der Coupon NOPE ist ungueltig.", message.getStringExtra("msg"));

		// Books shows the message as the coupon field's error and stays open for a new entry.
		shadowOf(books).receiveResult(booking.getIntent(), 4, message);
		assertEquals("Der Coupon NOPE ist ungueltig.", ((EditText) books.findViewById(R.id.txtCoupon)).getError());
		assertFalse(books.isFinishing());
	}

	/** Starts Booking on a booking URL, as Books does, and waits for its answer or its toast. */
	static Booking submit(String url) throws Exception {
		// The permission lets Booking read the device id; the wait ends on either a text answer or
		// an error toast.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Booking booking = start(Booking.class, new Intent().putExtra("xmlURL", url));
		idleUntil(() -> text(booking, R.id.txtBooking).length() > 0 || ShadowToast.getLatestToast() != null);
		return booking;
	}

	@Test
	public void showsWhyABookingDidNotGoThroughAndReadsAnyAnswer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A device without a phone has no id and gets no token, so the service refuses the booking.
		Booking noToken = submit(app.getString(R.string.submit_url) + "BOOK=H11T1");
		assertEquals("The security token is not valid.", text(noToken, R.id.txtBooking));

		// Once a device id is set, the request carries a token, and the local server stands in as
		// the answering service.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Port 0 lets the system pick a free port, which is read back into the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A response length of 0 makes the JDK HttpServer send the body chunked, without a
			// Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<BOOKING><BOOKINGNR>RC7</BOOKINGNR></BOOKING>".getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/booking/submit?";
		// An answer sent in chunks has no Content-Length and is read to its end.
		Booking chunked = submit(url);
		assertEquals(app.getString(R.string.booked), text(chunked, R.id.txtBooking));

		// With the server stopped, the connection is refused: a toast names the error, the last
		// dialog is closed and the booking text stays empty.
		server.stop(0);
		Booking unreachable = submit(url);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", text(unreachable, R.id.txtBooking));
	}
}
