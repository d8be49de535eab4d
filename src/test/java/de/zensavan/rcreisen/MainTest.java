/*
 * Robolectric tests for Main. One picks both dates, the duration, adults and two child ages, then
 * checks the labels and every extra sent to Details. The other shows that a return date before the
 * departure is refused and that 0 is then sent for it.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends TravelTest {

	/**
	 * Sets the date in the open picker and presses its positive button; idle lets the date
	 * listener run.
	 */
	static void pickDate(Main main, int button, int year, int month, int day) {
		click(main, button);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Builds the same local-midnight value as Main.getDate, so the extras compare exactly.
	 */
	static long millis(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	@Test
	public void nextOpensDetailsWithTheSearch() {
		Main main = start(Main.class, null);
		pickDate(main, R.id.btFromDate, 2027, Calendar.MARCH, 1);
		pickDate(main, R.id.btToDate, 2027, Calendar.MARCH, 20);
		click(main, R.id.btDuration);
		// Item 3 of raw/duration is "1 Woche", and age items 5 and 12 are sent as kid1 = 5 and
		// kid2 = 12; kid3, never touched, stays 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		click(main, R.id.btAdults3);
		click(main, R.id.btKid1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		click(main, R.id.btKid2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);

		assertEquals("01.03.2027", text(main, R.id.btFromDate));
		assertEquals("1 Woche", text(main, R.id.btDuration));
		assertEquals("5 years", text(main, R.id.btKid1));
		assertTrue(main.findViewById(R.id.btAdults3).isSelected());
		assertTrue(!main.findViewById(R.id.btAdults2).isSelected());

		click(main, R.id.btNext);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(Details.class.getName(), details.getComponent().getClassName());
		Bundle extras = details.getExtras();
		assertEquals(millis(2027, Calendar.MARCH, 1), extras.getLong("dateFrom"));
		assertEquals(millis(2027, Calendar.MARCH, 20), extras.getLong("dateTo"));
		assertEquals("1 Woche", extras.getString("duration"));
		assertEquals("3", extras.getString("adults"));
		assertEquals(5, extras.getInt("kid1"));
		assertEquals(12, extras.getInt("kid2"));
		assertEquals(0, extras.getInt("kid3"));
	}

	@Test
	public void refusesAToDateBeforeTheFromDate() {
		Main main = start(Main.class, null);
		pickDate(main, R.id.btFromDate, 2027, Calendar.MARCH, 10);
		// 5 March before 10 March is refused: a toast, the default label kept, and dateTo sent as
		// 0.
		pickDate(main, R.id.btToDate, 2027, Calendar.MARCH, 5);

		assertEquals(main.getString(R.string.errdateto), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.toDate), text(main, R.id.btToDate));
		click(main, R.id.btNext);
		assertEquals(0, shadowOf(main).getNextStartedActivity().getLongExtra("dateTo", -1));
	}
}
