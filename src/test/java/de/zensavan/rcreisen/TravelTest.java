/*
 * Shared steps for the screen tests. Each test builds a screen with Robolectric from an intent,
 * waits on the main looper until the screen's background work has shown something, then reads or
 * taps its views. Screens hand over through next, which takes the intent the previous screen
 * started and checks its target. Calls must therefore follow the app's own order: search, then
 * GroupsRegions, Result, Termins, Books, Payment and Booking.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers for the job tests: they start the app's screens with the intents the app builds, against
 * the travel service stand-in, and wait for the screens' worker threads.
 */
@RunWith(TravelTestRunner.class)
public abstract class TravelTest {

	/**
	 * setup runs create, start, postCreate, resume and visible; the screen's background loading
	 * may still be running when this returns.
	 */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen that the caller started last, started with the caller's intent. */
	static <T extends Activity> T next(Activity caller, Class<T> screen) {
		// getNextStartedActivity removes the intent from the caller's queue, so each started
		// intent can be taken once. If the caller started nothing, this gives null and the next
		// line throws.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Runs the main looper, and its clock, until the condition holds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Up to 300 rounds of 20 ms of looper time and 20 ms of real sleep, at least 6 seconds,
		// before failing. The sleep gives worker threads real time, since idleFor only moves the
		// looper clock.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for the screen");
	}

	/** Runs the main looper for a few frames. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/** Taps a row of the list, as a user does. */
	static void tap(ListView list, int position) {
		// The row comes from the adapter, so tapping does not depend on the ListView having a
		// laid-out child at that position.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** Waits until the screen shows its list or its message, or has gone straight on. */
	static <T extends Activity> T loaded(T screen, int listId) throws Exception {
		// A screen counts as loaded in three cases: its list got an adapter, its no-results text
		// shows, or it started the next screen itself. peek leaves that intent queued for next.
		idleUntil(() -> list(screen, listId).getAdapter() != null
				|| screen.findViewById(R.id.txtNoResults).getVisibility() == View.VISIBLE
				|| shadowOf(screen).peekNextStartedActivity() != null);
		return screen;
	}

	/** The intent that Details1 builds for a search from the launcher with a hotel name and a max price. */
	static Intent search(String hotelname, String maxprice) {
		// Main starts with no intent, and its three screens are clicked through in order. The
		// intent Details1 starts is returned unstarted, for start to build the search screen from.
		Main main = start(Main.class, null);
		click(main, R.id.btNext);
		Details details = next(main, Details.class);
		type(details, R.id.txtHotelName, hotelname);
		type(details, R.id.txtMaxPrice, maxprice);
		click(details, R.id.btNext);
		Details1 details1 = next(details, Details1.class);
		click(details1, R.id.btNext);
		return shadowOf(details1).getNextStartedActivity();
	}

	/** Region row, offer row and date row of a search with no filter, up to the loaded Books. */
	static Books books(int region, int offer, int date) throws Exception {
		GroupsRegions regions = loaded(start(GroupsRegions.class, search("", "")), R.id.mylist);
		tap(list(regions, R.id.mylist), region);
		Result result = loaded(next(regions, Result.class), R.id.lstResults);
		tap(list(result, R.id.lstResults), offer);
		Termins termins = loaded(next(result, Termins.class), R.id.lstResults);
		tap(list(termins, R.id.lstResults), date);
		return loaded(next(termins, Books.class));
	}

	static Books loaded(Books books) throws Exception {
		// Books has no list. It counts as loaded once the hotel name is filled in, or once a
		// dialog other than the progress dialog shows.
		idleUntil(() -> text(books, R.id.txtHotelname).length() > 0
				|| ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return books;
	}

	/** Fills in the applicant, every other traveller and the general terms. */
	static void fill(Books books) {
		type(books, R.id.txtName, "Anna");
		type(books, R.id.txtLastName, "Berg");
		type(books, R.id.txtAddress, "Rheinweg 5");
		type(books, R.id.txtZIP, "53113");
		type(books, R.id.txtCity, "Bonn");
		type(books, R.id.txtPhone, "0228 123456");
		type(books, R.id.txtEmail, "anna.berg@example.org");
		// Each extra traveller row gets a distinct first name from its index.
		ViewGroup passengers = (ViewGroup) books.findViewById(R.id.layoutPassengers);
		for (int i = 0; i < passengers.getChildCount(); i++) {
			((EditText) passengers.getChildAt(i).findViewById(R.id.txtName)).setText("Traveller" + i);
			((EditText) passengers.getChildAt(i).findViewById(R.id.txtLastName)).setText("Berg");
		}
		((CheckBox) books.findViewById(R.id.chkGeneral)).setChecked(true);
	}

	/** Chooses direct debit on the Payment screen and hands the choice back to Books. */
	static void payByDebit(Books books) {
		click(books, R.id.btPayment);
		// peek leaves the request queued so next can still take it. The same intent then goes back
		// with the result, matching the request Books made.
		Intent request = shadowOf(books).peekNextStartedActivity();
		Payment payment = next(books, Payment.class);
		click(payment, R.id.rbDebit);
		type(payment, R.id.txtDDAccNo, "1234567890");
		type(payment, R.id.txtBankCode, "37050198");
		type(payment, R.id.txtBankName, "Sparkasse");
		click(payment, R.id.btNext);
		// Payment's result code and intent are handed to Books through receiveResult, as
		// onActivityResult would get them.
		shadowOf(books).receiveResult(request, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
	}

	/** Books the filled-in form from a device with an IMEI, and waits for the answer. */
	static Booking book(Books books) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The app reads a device id, which needs READ_PHONE_STATE; the id set here is what it asks
		// the token for.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		click(books, R.id.btNext);
		Booking booking = next(books, Booking.class);
		// Booking counts as answered once it shows a booking text or has finished itself.
		idleUntil(() -> text(booking, R.id.txtBooking).length() > 0 || booking.isFinishing());
		return booking;
	}
}
