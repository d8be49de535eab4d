/*
 * Robolectric tests for the Books offer screen. They check how the offer is shown (stars, dates,
 * flight, price, extras spinners), which fields are required and how errors are marked, the URL
 * handed to Booking, opening the terms PDF with and without a viewer, and the dialog for an offer
 * booked already. A test calls fill and payByDebit before Next to pass the required-field and
 * payment checks.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BooksTest extends TravelTest {

	/**
	 * Returns the error set on a field, or null when the field passed validation.
	 */
	static CharSequence error(Books books, int id) {
		return ((TextView) books.findViewById(id)).getError();
	}

	@Test
	public void showsTheOfferAndHandsTheBookingOnToBooking() throws Exception {
		Books books = books(4, 1, 0);
		assertEquals("Hotel Playa Azul", text(books, R.id.txtHotelname));
		assertEquals(View.VISIBLE, books.findViewById(R.id.imageStar4).getVisibility());
		assertEquals(View.GONE, books.findViewById(R.id.imageStar5).getVisibility());
		// Both dates show as dd.MM.yyyy with a year in the 2000s, joined by " - ".
		assertTrue(text(books, R.id.txtDate).matches("\\d\\d\\.\\d\\d\\.20\\d\\d - \\d\\d\\.\\d\\d\\.20\\d\\d"));
		assertTrue(text(books, R.id.txtFlightInfo).startsWith("Flight DUS - PMI"));
		assertEquals("700,- \u20ac", text(books, R.id.txtTotalPrice));
		assertEquals(View.VISIBLE, books.findViewById(R.id.txtOtherPassengerInfo).getVisibility());
		Spinner insurance = (Spinner) books.findViewById(R.id.spInsurance), car = (Spinner) books.findViewById(R.id.spCar);
		assertEquals(3, insurance.getCount());
		assertEquals("28,- \u20ac Reiserücktritt", insurance.getItemAtPosition(1));
		assertEquals("75,- \u20ac Compact car", car.getItemAtPosition(1));

		fill(books);
		insurance.setSelection(1);
		car.setSelection(1);
		idle();
		// Choosing an insurance shows its terms, whose checkbox is then ticked along with the
		// car-rental one.
		assertEquals(View.VISIBLE, books.findViewById(R.id.termsInsur).getVisibility());
		((CheckBox) books.findViewById(R.id.chkInsur)).setChecked(true);
		((CheckBox) books.findViewById(R.id.chkCarRent)).setChecked(true);
		payByDebit(books);
		assertEquals(books.getString(R.string.directdebit), text(books, R.id.btPayment));
		click(books, R.id.btNext);

		Intent booking = shadowOf(books).getNextStartedActivity();
		assertEquals(Booking.class.getName(), booking.getComponent().getClassName());
		String url = booking.getStringExtra("xmlURL");
		// Booking receives the whole booking as one URL. Values are URL-encoded (the email's @
		// becomes %40, the colon in the insurance value %3A, a space +), and an empty second
		// passenger still sends P2_NAME.
		assertTrue(url.startsWith("http://ws.holiday-one.example/booking/submit?CFG=rcreisen&"));
		for (String part : new String[] { "&BOOK=H11T2&", "&MWTYP=Compact+car&GP=700&", "&ERV=ERV-RRV%3A28&", "&PAYMODE=2&",
				"&LSKTO=1234567890&", "&R_NAME=Berg&R_VNAME=Anna&", "&R_EMAIL=anna.berg%40example.org&",
				"&P1_NAME=Berg&P1_VNAME=Traveller0&", "&P2_NAME=&" })
			assertTrue(part, url.contains(part));
		// The car type appears exactly once in the URL.
		assertEquals(url.indexOf("&MWTYP="), url.lastIndexOf("&MWTYP="));
	}

	@Test
	public void marksEmptyFieldsAMalformedEmailAndAMissingPayment() throws Exception {
		Books books = books(4, 1, 0);
		// Next with an empty form marks every required field, the general-terms checkbox and the
		// first other-passenger name with fillthefield; the fax field is optional.
		click(books, R.id.btNext);
		String fill = books.getString(R.string.fillthefield);
		for (int id : new int[] { R.id.txtName, R.id.txtLastName, R.id.txtAddress, R.id.txtZIP, R.id.txtCity, R.id.txtPhone,
				R.id.txtEmail, R.id.btPayment, R.id.chkGeneral })
			assertEquals(fill, error(books, id));
		View other = ((android.view.ViewGroup) books.findViewById(R.id.layoutPassengers)).getChildAt(0);
		assertEquals(fill, ((EditText) other.findViewById(R.id.txtName)).getError());
		assertNull(error(books, R.id.txtFax));

		fill(books);
		// An address without a dot after the @ fails the email check, the missing payment is still
		// marked and nothing is started.
		type(books, R.id.txtEmail, "anna.berg@example");
		click(books, R.id.btNext);
		assertEquals("Ungültige E-Mail", error(books, R.id.txtEmail));
		assertEquals(fill, error(books, R.id.btPayment));
		assertNull(shadowOf(books).getNextStartedActivity());
	}

	@Test
	public void opensTheTermsInAPdfViewer() throws Exception {
		Books books = books(4, 1, 0);
		click(books, R.id.lblGeneralTerms);
		// The raw general terms are written to a file and opened with ACTION_VIEW as
		// application/pdf; the file's bytes must equal the raw resource.
		Intent view = shadowOf(books).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		byte[] raw = books.getResources().openRawResource(R.raw.general).readAllBytes();
		assertArrayEquals(raw, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		// With activity checking on, no app handles the PDF intent, so Books shows the nopdfviewer
		// toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(books, R.id.lblGeneralTerms);
		assertEquals(books.getString(R.string.nopdfviewer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saysSorryForAnOfferBookedAlready() throws Exception {
		Books books = books(8, 0, 0);
		fill(books);
		payByDebit(books);
		assertEquals(books.getString(R.string.booked), text(book(books), R.id.txtBooking));

		// Reopening an offer already booked shows the itsbooked dialog; its neutral button ends
		// Books with code 4 and the offer id in ignore.
		Books again = loaded(start(Books.class, books.getIntent()));
		AlertDialog sorry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(again.getString(R.string.itsbooked), shadowOf(sorry).getMessage());
		sorry.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(4, shadowOf(again).getResultCode());
		assertEquals(books.getIntent().getStringExtra("book"), shadowOf(again).getResultIntent().getStringExtra("ignore"));
		assertTrue(again.isFinishing());
	}
}
