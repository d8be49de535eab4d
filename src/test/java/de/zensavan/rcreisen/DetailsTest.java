/*
 * Robolectric tests for the Details and Details1 screens opened from Main. They check the star
 * toggle, the board and room dialogs, and the free-text hotel name and maximum price. They also
 * check that each screen passes everything on as extras: Details to Details1, and Details1 with
 * its feature checkboxes to GroupsRegions.
 */
package de.zensavan.rcreisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DetailsTest extends TravelTest {

	/**
	 * Clicks Next on an untouched Main, so Details gets the defaults, including adults "2".
	 */
	static Details details() {
		Main main = start(Main.class, null);
		click(main, R.id.btNext);
		return next(main, Details.class);
	}

	/**
	 * Counts star buttons whose drawable was created from star_on.
	 */
	static int starsOn(Details details) {
		int on = 0;
		for (int id : new int[] { R.id.ibtStar1, R.id.ibtStar2, R.id.ibtStar3, R.id.ibtStar4, R.id.ibtStar5 })
			if (shadowOf(((ImageButton) details.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.star_on)
				on++;
		return on;
	}

	@Test
	public void detailsHandOnStarsBoardRoomHotelAndPrice() {
		Details details = details();
		// Clicking star 3 lights three stars, clicking it again clears all, and star 4 then lights
		// four.
		click(details, R.id.ibtStar3);
		assertEquals(3, starsOn(details));
		click(details, R.id.ibtStar3);
		assertEquals(0, starsOn(details));
		click(details, R.id.ibtStar4);
		assertEquals(4, starsOn(details));
		click(details, R.id.btKost);
		// Item 2 of each dialog is Half board and Double room; the button shows the label, while
		// the extra keeps the whole line, such as "Half board = H".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		click(details, R.id.btRoom);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		type(details, R.id.txtHotelName, "Beach");
		type(details, R.id.txtMaxPrice, "900");
		assertEquals("Half board", text(details, R.id.btKost));
		assertEquals("Double room", text(details, R.id.btRoom));

		click(details, R.id.btNext);
		Bundle extras = shadowOf(details).getNextStartedActivity().getExtras();
		assertEquals(4, extras.getInt("stars"));
		assertEquals("Half board = H", extras.getString("kost"));
		assertEquals("Double room = DZ", extras.getString("room"));
		assertEquals("Beach", extras.getString("hotelname"));
		assertEquals("900", extras.getString("maxprice"));
		assertEquals("2", extras.getString("adults"));
	}

	@Test
	public void details1HandsOnTheHotelFeatures() {
		Details details = details();
		click(details, R.id.btNext);
		Details1 details1 = next(details, Details1.class);
		((CheckBox) details1.findViewById(R.id.chkFamily)).setChecked(true);
		((CheckBox) details1.findViewById(R.id.chkWellness)).setChecked(true);
		click(details1, R.id.btNext);

		Intent regions = shadowOf(details1).getNextStartedActivity();
		assertEquals(GroupsRegions.class.getName(), regions.getComponent().getClassName());
		Bundle extras = regions.getExtras();
		// Unchecked features are sent as false; the default of true in getBoolean proves each key
		// is present.
		assertTrue(extras.getBoolean("family"));
		assertTrue(extras.getBoolean("wellness"));
		for (String feature : new String[] { "directtobeach", "closetobeach", "club", "animation", "sports" })
			assertFalse(extras.getBoolean(feature, true));
		// An untouched board choice is sent as "any = ".
		assertEquals("any = ", extras.getString("kost"));
	}
}
