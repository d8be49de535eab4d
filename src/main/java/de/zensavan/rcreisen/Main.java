/*
 * Launcher screen that gathers a trip search and opens Details with it, expecting a result under
 * request code 2. The airport choice is a Bundle returned by Airports under request 1; it is sent
 * back to Airports each time so earlier picks reappear, and it is merged into the Details intent.
 * Dates come from DatePickerDialogs as local-midnight milliseconds. Duration and child ages are
 * picked from lines of the raw files duration and age. init must run after setContentView, because
 * it looks up every button and wires all listeners.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Launcher search screen: collects departure airports, the travel dates, the duration, adults and
 * children's ages, then opens Details with them as extras.
 */
public class Main extends Activity {
	/**
	 * Static and shared; readLines splits raw files on it, so each line of raw/duration and
	 * raw/age becomes one dialog choice.
	 */
	public static String newline = System.getProperty("line.separator");

	private Button btAirports;
	private Button btFromDate;
	private Button btToDate;
	private Button btDuration;
	private Button btNext;
	/**
	 * Index i stands for i + 1 adults; btKid[i] is child i + 1 and pairs with kids[i].
	 */
	private Button[] btAdults = new Button[4];
	private Button[] btKid = new Button[3];

	/**
	 * What Airports returned: airports, airport1.. and airportKey1..
	 */
	private Bundle airports = new Bundle();
	/**
	 * Both stay 0 until picked, and 0 is what Details receives for a date never chosen.
	 */
	private long dateFrom;
	private long dateTo;
	/**
	 * First line of raw/duration until the user picks another; stays null if a raw file could not
	 * be read.
	 */
	private String duration;
	/**
	 * Starts at 2 so the loop in init marks the second adults button as selected on first show.
	 */
	private int adults = 2;
	/**
	 * Index into arrAge for each child; 0 is the first line, meaning no child, and is also the
	 * default.
	 */
	private int[] kids = new int[3];

	private String arrDuration[];
	private String arrAge[];

	/**
	 * The layout must be set before init, since init finds every view by id.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Airports pick (request 1) is read. The whole bundle is replaced, so unchecked
		// airports drop out. With airports=2, airport1=Munich and airport2=Hamburg, the label
		// becomes "Munich, Hamburg"; with 0 airports it falls back to the default string.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			airports = data.getExtras();
			String names = "";
			for (int i = 1; i <= airports.getInt("airports", 0); i++) {
				if (names.length() > 0)
					names += ", ";
				names += airports.getString("airport" + i);
			}
			btAirports.setText(names.length() > 0 ? names : getString(R.string.airports));
		}
		// 2 is Exit at the end of a booking and closes the app; 3, New booking, leaves this screen
		// open for the next search.
		if (resultCode == 2)
			finish();
		// A result with any other request code is passed to the superclass without touching the
		// airports bundle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Wires every control once. If either raw file fails to load, the method returns early and
	 * leaves the duration, adults, kids and Next buttons without listeners.
	 */
	private void init() {
		btAirports = (Button)this.findViewById(R.id.btAirports);
		btFromDate = (Button)this.findViewById(R.id.btFromDate);
		btToDate = (Button)this.findViewById(R.id.btToDate);
		btDuration = (Button)this.findViewById(R.id.btDuration);
		btAdults[0] = (Button)this.findViewById(R.id.btAdults1);
		btAdults[1] = (Button)this.findViewById(R.id.btAdults2);
		btAdults[2] = (Button)this.findViewById(R.id.btAdults3);
		btAdults[3] = (Button)this.findViewById(R.id.btAdults4);
		btKid[0] = (Button)this.findViewById(R.id.btKid1);
		btKid[1] = (Button)this.findViewById(R.id.btKid2);
		btKid[2] = (Button)this.findViewById(R.id.btKid3);
		btNext = (Button)this.findViewById(R.id.btNext);

		btAirports.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), Airports.class);
				// Sending the current bundle lets Airports show the previous choices checked
				// again.
				myIntent.putExtras(airports);
				startActivityForResult(myIntent, 1);
			}
		});

		btFromDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker always opens on today, not on the date chosen before.
				Calendar c = Calendar.getInstance();
				new DatePickerDialog(Main.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						dateFrom = getDate(year, month, day);
						btFromDate.setText(format(dateFrom));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		btToDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				new DatePickerDialog(Main.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						long date = getDate(year, month, day);
						// The return date must be strictly after the departure; the same day is
						// refused. While dateFrom is still 0, any date after the epoch passes. A
						// refused pick keeps the old dateTo and label.
						if (date <= dateFrom) {
							Toast.makeText(Main.this, R.string.errdateto, Toast.LENGTH_SHORT).show();
							return;
						}
						dateTo = date;
						btToDate.setText(format(dateTo));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		arrDuration = readLines(R.raw.duration);
		arrAge = readLines(R.raw.age);
		if (arrDuration == null || arrAge == null)
			return;
		// Matches the checked item 0 of the dialog, so Next sends a duration even if the dialog is
		// never opened.
		duration = arrDuration[0];

		AlertDialog.Builder durationBuilder = new AlertDialog.Builder(this);
		durationBuilder.setTitle(R.string.duration);
		durationBuilder.setSingleChoiceItems(arrDuration, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				duration = arrDuration[item];
				btDuration.setText(duration);
				dialog.cancel();
			}
		});
		// Built once and reused, so the dialog keeps its own checked item between openings.
		final AlertDialog alertDuration = durationBuilder.create();

		btDuration.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDuration.show();
			}
		});

		// Exactly one adults button is chosen; the chosen one shows as selected.
		for (int i = 0; i < 4; i++) {
			// The copy is final so each listener keeps its own count; the loop variable would not
			// do.
			final int count = i + 1;
			btAdults[i].setSelected(count == adults);
			btAdults[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					adults = count;
					// Clears every button and reselects only the chosen one, so exactly one stays
					// selected.
					for (int j = 0; j < 4; j++)
						btAdults[j].setSelected(j + 1 == adults);
				}
			});
		}

		// The first line of raw/age means no child, so the chosen line is the age.
		for (int i = 0; i < 3; i++) {
			// Captured per child so each dialog writes to its own slot in kids and btKid.
			final int kid = i;
			AlertDialog.Builder ageBuilder = new AlertDialog.Builder(this);
			ageBuilder.setTitle(R.string.kidAgeTitle);
			ageBuilder.setSingleChoiceItems(arrAge, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Stores the line index, not the text; picking item 5 shows the fifth age line
					// and sends kid1 = 5.
					kids[kid] = item;
					btKid[kid].setText(arrAge[item]);
					dialog.cancel();
				}
			});
			final AlertDialog alertAge = ageBuilder.create();
			btKid[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertAge.show();
				}
			});
		}

		btNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), Details.class);
				// The airport keys (airports, airport1.., airportKey1..) go in as they came from
				// Airports, next to the search keys added below.
				myIntent.putExtras(airports);
				myIntent.putExtra("dateFrom", dateFrom);
				myIntent.putExtra("dateTo", dateTo);
				myIntent.putExtra("duration", duration);
				// Later screens parse the adults from a String.
				myIntent.putExtra("adults", Integer.toString(adults));
				myIntent.putExtra("kid1", kids[0]);
				myIntent.putExtra("kid2", kids[1]);
				myIntent.putExtra("kid3", kids[2]);

				// Request 2; onActivityResult finishes this screen on result code 2 and stays open
				// otherwise.
				startActivityForResult(myIntent, 2);
				// Resets the green set on touch to the normal pale colour.
				btNext.setTextColor(Color.rgb(230, 230, 255));
			}
		});
		btNext.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Marks the button as pressed until the click handler sets the pale colour back.
				btNext.setTextColor(Color.GREEN);
				// Returning false lets the click still reach the click listener.
				return false;
			}
		});
	}

	/**
	 * Milliseconds of the given day at midnight.
	 */
	private long getDate(int year, int month, int day) {
		// clear() drops the current time of day, so the value is midnight in the default time zone
		// and two picks of the same day compare equal in the return-date check.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	private String format(long date) {
		// DatePicker and Calendar both count months from 0, so 1 March 2027 formats as
		// "01.03.2027".
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/**
	 * Reads the whole raw resource into one buffer, decodes it with the default charset and splits
	 * it into lines. On IOException it shows the message as a toast and returns null, which makes
	 * init stop early.
	 */
	private String[] readLines(int res) {
		byte[] buffer;
		try {
			InputStream is = this.getResources().openRawResource(res);
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		} catch (IOException ioex) {
			Toast.makeText(this, ioex.getMessage(), Toast.LENGTH_SHORT).show();
			return null;
		}
		return (new String(buffer)).split(newline);
	}
}
