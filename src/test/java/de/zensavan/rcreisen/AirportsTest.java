/*
 * Robolectric tests for the airport picker reached from Main. They cover the search filter, the
 * result bundle Airports returns, how Main shows and forwards that bundle, checked state when the
 * picker is reopened, and the limit of three airports. Rows are clicked through the list adapter's
 * views, while checked state is read from Airports.arrView, which holds every airport whether
 * filtered or not.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AirportsTest extends TravelTest {

	/**
	 * Asks the adapter for the row view at the given position in the current, possibly filtered,
	 * list; clicking that CheckBox toggles the airport.
	 */
	static CheckBox row(Airports airports, int position) {
		ListView list = list(airports, R.id.mylist);
		return (CheckBox) list.getAdapter().getView(position, null, list);
	}

	/**
	 * One flag per airport in full-list order, independent of the search filter.
	 */
	static boolean[] checked(Airports airports) {
		boolean[] r = new boolean[airports.arrView.length];
		for (int i = 0; i < r.length; i++)
			r[i] = ((CheckBox) airports.arrView[i]).isChecked();
		return r;
	}

	@Test
	public void choosesAirportsAndShowsThemCheckedAgain() {
		Main main = start(Main.class, null);
		click(main, R.id.btAirports);
		// peek leaves the intent queued and keeps it, so the result can later be delivered to Main
		// as the answer to that very request.
		Intent request = shadowOf(main).peekNextStartedActivity();
		Airports airports = next(main, Airports.class);
		// Seven airports unfiltered; typing "m" leaves two rows, and clicking rows 0 and 1 of the
		// filtered list picks MUC and HAM.
		assertEquals(7, list(airports, R.id.mylist).getCount());
		type(airports, R.id.txtSearch, "m");
		assertEquals(2, list(airports, R.id.mylist).getCount());
		row(airports, 0).performClick();
		row(airports, 1).performClick();
		click(airports, R.id.btOK);

		assertEquals(Activity.RESULT_OK, shadowOf(airports).getResultCode());
		Intent result = shadowOf(airports).getResultIntent();
		assertEquals(2, result.getIntExtra("airports", 0));
		assertEquals("MUC", result.getStringExtra("airportKey1"));
		assertEquals("HAM", result.getStringExtra("airportKey2"));
		// Delivering the result runs Main.onActivityResult for request 1, which builds the button
		// label from airport1 and airport2.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals("Munich", result.getStringExtra("airport1"));
		assertEquals("Munich, Hamburg", text(main, R.id.btAirports));
		click(main, R.id.btNext);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(2, details.getIntExtra("airports", 0));
		assertEquals("HAM", details.getStringExtra("airportKey2"));

		click(main, R.id.btAirports);
		Airports again = next(main, Airports.class);
		// The two airports chosen from the filtered list show checked at their unfiltered
		// positions 1 and 3.
		assertEquals("[false, true, false, true, false, false, false]", java.util.Arrays.toString(checked(again)));
	}

	@Test
	public void refusesAFourthAirport() {
		Main main = start(Main.class, null);
		click(main, R.id.btAirports);
		Airports airports = next(main, Airports.class);
		// The fourth click is refused: row 3 stays unchecked and a max3airports toast appears.
		for (int i = 0; i < 4; i++)
			row(airports, i).performClick();

		assertFalse(((CheckBox) airports.arrView[3]).isChecked());
		assertEquals("[true, true, true, false, false, false, false]", java.util.Arrays.toString(checked(airports)));
		assertEquals(airports.getString(R.string.max3airports), ShadowToast.getTextOfLatestToast());
	}
}
