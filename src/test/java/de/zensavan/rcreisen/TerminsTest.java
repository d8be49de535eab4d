/*
 * Walks from the region list through an offer on Crete into its dates and checks the date rows. It
 * checks that tapping a date starts Books with that date's ref. It also checks that a date Books
 * reports as booked drops out of the list while Termins stays open.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class TerminsTest extends TravelTest {

	/** The dates of an offer on Crete. */
	static Termins termins(int offer) throws Exception {
		// Row 1 of the region list is taken to be Crete; the given offer row of its Result list is
		// then opened.
		GroupsRegions regions = loaded(start(GroupsRegions.class, search("", "")), R.id.mylist);
		tap(list(regions, R.id.mylist), 1);
		Result result = loaded(next(regions, Result.class), R.id.lstResults);
		tap(list(result, R.id.lstResults), offer);
		return loaded(next(result, Termins.class), R.id.lstResults);
	}

	@Test
	public void listsTheDatesCheapestFirstAndOpensOne() throws Exception {
		Termins termins = termins(0);
		ListView list = list(termins, R.id.lstResults);
		TerminsEAdapter adapter = (TerminsEAdapter) list.getAdapter();
		assertEquals(4, adapter.getCount());
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yy");
		// Prices must not fall from one row to the next. Each row's end date must be its start
		// date plus its shown days, all in dd.MM.yy.
		for (int i = 0; i < 4; i++) {
			View row = adapter.getView(i, null, list);
			if (i > 0)
				assertTrue(adapter.getItem(i - 1).price <= adapter.getItem(i).price);
			// The day count is read back from the row's text, so "Days: 7" gives 7 and the row's
			// fields are checked against each other.
			int days = Integer.parseInt(text(row, R.id.txtDuration).substring("Days: ".length()));
			LocalDate start = LocalDate.parse(text(row, R.id.txtStartDate), format);
			assertEquals(format.format(start.plusDays(days)), text(row, R.id.txtEndDate));
			assertEquals("Price: " + adapter.getItem(i).price + ",- \u20ac", text(row, R.id.txtPrice));
		}

		tap(list, 0);
		Intent books = shadowOf(termins).getNextStartedActivity();
		assertEquals(Books.class.getName(), books.getComponent().getClassName());
		String ref = adapter.getItem(0).ref;
		assertEquals(ref, books.getStringExtra("book"));
		// The hotel ref H32 is expected on both sides of BOOK, with the chosen date's ref in
		// between.
		assertTrue(books.getStringExtra("xmlURL").endsWith("&REC=H32&BOOK=" + ref + "&REC=H32"));
	}

	@Test
	public void leavesOutADateThatBooksFoundBooked() throws Exception {
		Termins termins = termins(1);
		ListView list = list(termins, R.id.lstResults);
		String booked = ((TerminsEAdapter) list.getAdapter()).getItem(0).ref;
		tap(list, 0);
		Intent books = shadowOf(termins).getNextStartedActivity();

		// This acts as Books returning code 4 with an "ignore" extra that names the date. Termins
		// must then show the other three dates and not finish.
		shadowOf(termins).receiveResult(books, 4, new Intent().putExtra("ignore", booked));
		idleUntil(() -> list.getAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++)
			assertTrue(!booked.equals(((TerminsEAdapter) list.getAdapter()).getItem(i).ref));
		assertTrue(!termins.isFinishing());
	}
}
