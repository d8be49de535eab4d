/*
 * Drives a search with no filters from the region list into the offer list and checks the rows the
 * Result screen draws. It then checks that tapping a row, or getting a single hotel back, starts
 * Termins with the right extras. Each test chains the TravelTest helpers: start or next builds a
 * screen from the last started intent, loaded waits for its worker thread, and tap clicks a row.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class ResultTest extends TravelTest {

	/**
	 * Counts the row's visible star images out of five; an offer with no category shows none.
	 */
	static int starsShown(View row) {
		int shown = 0;
		for (int id : new int[] { R.id.imageStar1, R.id.imageStar2, R.id.imageStar3, R.id.imageStar4, R.id.imageStar5 })
			if (row.findViewById(id).getVisibility() == View.VISIBLE)
				shown++;
		return shown;
	}

	@Test
	public void listsTheRegionsOffersCheapestFirstAndOpensOne() throws Exception {
		GroupsRegions regions = loaded(start(GroupsRegions.class, search("", "")), R.id.mylist);
		// Row 4 is expected to lead to Mallorca, as the txtRegion assertion below confirms.
		tap(list(regions, R.id.mylist), 4);
		Result result = loaded(next(regions, Result.class), R.id.lstResults);
		ListView list = list(result, R.id.lstResults);
		ListingsEAdapter adapter = (ListingsEAdapter) list.getAdapter();

		assertEquals("Region: Mallorca", text(result, R.id.txtRegion));
		assertEquals(3, adapter.getCount());
		// Each row is built straight from the adapter with no convertView, so the checks do not
		// depend on the ListView's own children.
		View cheapest = adapter.getView(0, null, list), next = adapter.getView(1, null, list), last = adapter.getView(2, null, list);
		assertEquals("Casa Pepe", text(cheapest, R.id.txtHotelname));
		// Rows run cheapest first. Casa Pepe's 285 is the flight of 150 plus 5 days at 22 a day
		// plus 5 for its single room. Playa Azul's 350 is 150 plus 5 × 40. Son Vida's 490 is 150
		// plus 5 × (60 + 8 half board).
		assertEquals("Price: 285,- \u20ac", text(cheapest, R.id.txtPrice));
		assertEquals("Days: 5", text(cheapest, R.id.txtDuration));
		assertEquals(0, starsShown(cheapest));
		assertEquals("Hotel Playa Azul", text(next, R.id.txtHotelname));
		assertEquals("Price: 350,- \u20ac", text(next, R.id.txtPrice));
		// The offer's room and extra codes come out as names, one per line, in the order the
		// service sends them.
		assertEquals("Double room\nSingle room\nSea view\nBalcony", text(next, R.id.txtDescription));
		assertEquals(4, starsShown(next));
		assertEquals("Price: 490,- \u20ac", text(last, R.id.txtPrice));
		assertEquals(5, starsShown(last));
		// Thumbnails arrive on a worker thread, so the test waits until the first two rows hold
		// one.
		idleUntil(() -> adapter.getItem(0).image != null && adapter.getItem(1).image != null);

		// Row 1 is Hotel Playa Azul; its ref H11 must reach Termins both as REC and at the end of
		// the URL after the region.
		tap(list, 1);
		Intent termins = shadowOf(result).getNextStartedActivity();
		assertEquals(Termins.class.getName(), termins.getComponent().getClassName());
		assertEquals("H11", termins.getStringExtra("REC"));
		assertTrue(termins.getStringExtra("xmlURL").endsWith("&ZIEL=MAL&REC=H11"));
	}

	@Test
	public void oneHotelAnswerOpensTermins() throws Exception {
		// A hotel name that matches exactly one hotel makes the service answer with that hotel's
		// dates. Result is expected to pass straight on to Termins and finish.
		GroupsRegions regions = loaded(start(GroupsRegions.class, search("side star", "")), R.id.mylist);
		Result result = loaded(next(regions, Result.class), R.id.lstResults);
		Intent termins = shadowOf(result).getNextStartedActivity();
		assertEquals(Termins.class.getName(), termins.getComponent().getClassName());
		assertTrue(termins.getStringExtra("xmlURL").endsWith("&HOTEL=side+star&PMAX=&ZIEL="));
		// FORWARD_RESULT lets a result set by Termins reach whoever started Result, since Result
		// is finishing.
		assertTrue((termins.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(result.isFinishing());
	}
}
