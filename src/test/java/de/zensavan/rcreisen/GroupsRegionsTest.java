/*
 * Robolectric tests for GroupsRegions. It loads a grouped list of countries and their regions,
 * filters it by typed text and opens Result for a tapped region. With no network it shows a dialog
 * and loads nothing. It shows a text for a search with no hits or an unreadable filter, and it
 * goes straight to Result when a hotel name is searched.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupsRegionsTest extends TravelTest {

	/**
	 * Reads the text of the list item at a position, whether a country row or a region row.
	 */
	static String row(ListAdapter adapter, int position) {
		return ((MyTreeEAdapter.Child) adapter.getItem(position)).text;
	}

	@Test
	public void listsAndFiltersTheRegionsAndOpensOne() throws Exception {
		GroupsRegions regions = loaded(start(GroupsRegions.class, search("", "")), R.id.mylist);
		ListAdapter adapter = list(regions, R.id.mylist).getAdapter();
		// Nine rows interleave countries and their regions: Greece at 0 with Crete below it, Spain
		// at 3.
		assertEquals(9, adapter.getCount());
		assertEquals("Greece", row(adapter, 0));
		assertEquals("Crete", row(adapter, 1));
		assertEquals("Spain", row(adapter, 3));

		type(regions, R.id.txtSearch, "rhod");
		adapter = list(regions, R.id.mylist).getAdapter();
		// Filtering for "rhod" keeps the matching region under its country row.
		assertEquals(2, adapter.getCount());
		assertEquals("Greece", row(adapter, 0));
		assertEquals("Rhodes", row(adapter, 1));

		// Tapping Rhodes opens Result with its key ROD and a search URL that includes RA=2.
		tap(list(regions, R.id.mylist), 1);
		Intent result = shadowOf(regions).getNextStartedActivity();
		assertEquals(Result.class.getName(), result.getComponent().getClassName());
		assertEquals("ROD", result.getStringExtra("GroupRegion"));
		assertTrue(result.getStringExtra("xmlURL").startsWith("http://ws.holiday-one.example/search?CFG=rcreisen&"));
		assertTrue(result.getStringExtra("xmlURL").contains("&RA=2&"));
	}

	@Test
	public void offlineShowsTheNetworkDialogAndLoadsNothing() throws Exception {
		Intent search = search("", "");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network means a network-access dialog, no list adapter, and xmlURL left at the
		// base service URL.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		GroupsRegions regions = start(GroupsRegions.class, search);
		idle();

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("network access"));
		assertNull(list(regions, R.id.mylist).getAdapter());
		assertEquals(regions.getString(R.string.data_web_service_url), regions.xmlURL);
	}

	@Test
	public void showsNoHitAndAnUnreadableFilterAsText() throws Exception {
		// A second search value of "1" yields the nohit text, while "cheap" yields filtererror.
		GroupsRegions regions = loaded(start(GroupsRegions.class, search("", "1")), R.id.mylist);
		assertEquals(regions.getString(R.string.nohit), text(regions, R.id.txtNoResults));

		regions = loaded(start(GroupsRegions.class, search("", "cheap")), R.id.mylist);
		assertEquals(regions.getString(R.string.filtererror), text(regions, R.id.txtNoResults));
	}

	@Test
	public void offersForAHotelNameGoStraightOnToResult() throws Exception {
		GroupsRegions regions = loaded(start(GroupsRegions.class, search("club", "")), R.id.mylist);
		Intent result = shadowOf(regions).getNextStartedActivity();
		assertEquals(Result.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getStringExtra("xmlURL").contains("&HOTEL=club&"));
		// The forward-result flag lets Result answer whichever screen started GroupsRegions, which
		// finishes itself.
		assertTrue((result.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(regions.isFinishing());
	}
}
