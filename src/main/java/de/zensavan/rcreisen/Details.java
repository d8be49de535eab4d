/*
 * Lets the user pick a star count, one entry from each of two lists read from raw resources, and
 * optionally a hotel name and maximum price, then forwards all of it to Details1. onCreate must
 * run init before loadDefaults, because init builds the four arrays that loadDefaults reads
 * element 0 from. The star buttons share selStars, and the two dialogs write the label and key
 * fields that the Next button later packs into the intent, on top of the extras this activity was
 * started with. Result codes of 2 or more coming back from the next screen are passed up and close
 * this screen as well.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class Details extends Activity {
	public static String newline = System.getProperty("line.separator");
	
	private ImageButton ibtStar1;	
	private ImageButton ibtStar2;
	private ImageButton ibtStar3;
	private ImageButton ibtStar4;
	private ImageButton ibtStar5;
	
	private Button btKost;
	private Button btRoom;
	private Button btNext;
	
	private EditText txtHotelName;
	private EditText txtMaxPrice;
	
	/**
	 * Number of lit stars, 0 to 5; 0 means no rating, which is both the starting value and what a
	 * second tap on the top lit star returns to.
	 */
	private int selStars;
	protected String selKost;
	protected String selKostKey;

	protected String selRoom;
	protected String selRoomKey;

	/**
	 * Labels and keys are parallel arrays: line i of the resource gives arrKost[i] and
	 * arrKostKey[i].
	 */
	private String arrKost[];
	private String arrKostKey[];

	private String arrRoom[];
	private String arrRoomKey[];
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details);
		
		// Order matters: loadDefaults indexes arrays that only exist after init has parsed the
		// resources.
		init();
		loadDefaults();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only codes 2 and above travel up the chain; RESULT_CANCELED (0) or RESULT_OK (-1) from
	    // the next screen leaves this one open.
	    if (resultCode >= 2) {
	        // Pass on the activity result to the target caller.
	        setResult(resultCode);
	        finish();
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}	
	
	private void init() {
		ibtStar1 = (ImageButton)this.findViewById(R.id.ibtStar1);
		ibtStar2 = (ImageButton)this.findViewById(R.id.ibtStar2);
		ibtStar3 = (ImageButton)this.findViewById(R.id.ibtStar3);
		ibtStar4 = (ImageButton)this.findViewById(R.id.ibtStar4);
		ibtStar5 = (ImageButton)this.findViewById(R.id.ibtStar5);
		btKost = (Button)this.findViewById(R.id.btKost);
		btRoom = (Button)this.findViewById(R.id.btRoom);
		txtHotelName = (EditText)this.findViewById(R.id.txtHotelName);
		btNext = (Button)this.findViewById(R.id.btNext);
		txtMaxPrice = (EditText)this.findViewById(R.id.txtMaxPrice);

		ibtStar1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the star that is already the top lit one clears the rating through
				// all(); any other tap lights stars 1 up to the tapped one. Example: with selStars
				// 3, tapping star 3 gives 0, then tapping star 2 gives 2.
				if (selStars == 1) {
					// Allow 0 selection
					all();
				} else {
					selStars = 1;
					ibtStar1.setImageResource(R.drawable.star_on);
					ibtStar2.setImageResource(R.drawable.star_off);
					ibtStar3.setImageResource(R.drawable.star_off);
					ibtStar4.setImageResource(R.drawable.star_off);
					ibtStar5.setImageResource(R.drawable.star_off);
				}
			}
		});

		ibtStar2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selStars == 2) {
					all();
				} else {
					selStars = 2;
					ibtStar1.setImageResource(R.drawable.star_on);
					ibtStar2.setImageResource(R.drawable.star_on);
					ibtStar3.setImageResource(R.drawable.star_off);
					ibtStar4.setImageResource(R.drawable.star_off);
					ibtStar5.setImageResource(R.drawable.star_off);
				}
			}
		});

		ibtStar3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selStars == 3) {
					all();
				} else {
					selStars = 3;
					ibtStar1.setImageResource(R.drawable.star_on);
					ibtStar2.setImageResource(R.drawable.star_on);
					ibtStar3.setImageResource(R.drawable.star_on);
					ibtStar4.setImageResource(R.drawable.star_off);
					ibtStar5.setImageResource(R.drawable.star_off);
				}
			}
		});

		ibtStar4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selStars == 4) {
					all();
				} else {
					selStars = 4;
					ibtStar1.setImageResource(R.drawable.star_on);
					ibtStar2.setImageResource(R.drawable.star_on);
					ibtStar3.setImageResource(R.drawable.star_on);
					ibtStar4.setImageResource(R.drawable.star_on);
					ibtStar5.setImageResource(R.drawable.star_off);
				}
			}
		});

		ibtStar5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selStars == 5) {
					all();
				} else {
					selStars = 5;
					ibtStar1.setImageResource(R.drawable.star_on);
					ibtStar2.setImageResource(R.drawable.star_on);
					ibtStar3.setImageResource(R.drawable.star_on);
					ibtStar4.setImageResource(R.drawable.star_on);
					ibtStar5.setImageResource(R.drawable.star_on);
				}
			}
		});
		
		InputStream is;
		byte[] buffer;

		// The whole resource is read into one buffer sized by available(); on IOException a toast
		// shows the message and init returns, so the rest of the setup below is skipped.
		try {
			is = this.getResources().openRawResource(R.raw.kost);
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		} catch (IOException ioex) {
			Toast.makeText(this, ioex.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		// Each line is split on " / "; the first part becomes the shown label and the second the
		// key at the same index. Example: "A / x" yields label "A" and key "x"; a line without " /
		// " keeps its full text as label and its key stays null.
		arrKost = (new String(buffer)).split(newline);
		int ilength = arrKost.length;
		arrKostKey = new String[ilength];
		for (int i = 0; i < ilength; i++) {
			String[] w = arrKost[i].split(" / ");
			if (w.length >= 2) {
				arrKost[i] = w[0];
				arrKostKey[i] = w[1];
			}
		}
		
		AlertDialog.Builder kostBuilder = new AlertDialog.Builder(this);
		kostBuilder.setTitle("Select kost");
		// Item 0 is preselected, matching the default set by loadDefaults; a tap stores both label
		// and key, shows the label on the button and closes the dialog.
		kostBuilder.setSingleChoiceItems(arrKost, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selKost = arrKost[item];
				selKostKey = arrKostKey[item];
				btKost.setText(selKost);
				dialog.cancel();
			}
		});
		
		// The dialog is built once and the same instance is shown on every button tap.
		final AlertDialog alertKost = kostBuilder.create();
		
		btKost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertKost.show();
			}
		});

		// Same read-and-split steps as above, applied to the second list.
		try {
			is = this.getResources().openRawResource(R.raw.room);
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		} catch (IOException ioex) {
			Toast.makeText(this, ioex.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		arrRoom = (new String(buffer)).split(newline);
		ilength = arrRoom.length;
		arrRoomKey = new String[ilength];
		for (int i = 0; i < ilength; i++) {
			String[] w = arrRoom[i].split(" / ");
			if (w.length >= 2) {
				arrRoom[i] = w[0];
				arrRoomKey[i] = w[1];
			}
		}

		AlertDialog.Builder roomBuilder = new AlertDialog.Builder(this);
		roomBuilder.setTitle("Select room");
		roomBuilder.setSingleChoiceItems(arrRoom, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selRoom = arrRoom[item];
				selRoomKey = arrRoomKey[item];
				btRoom.setText(selRoom);
				dialog.cancel();
			}
		});
		
		final AlertDialog alertRoom = roomBuilder.create();
		
		btRoom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertRoom.show();
			}
		});

    	// The intent carries every incoming extra plus this screen's choices; hotel name and
    	// maximum price are added only when non-empty, so the next screen sees them as absent
    	// rather than as empty strings, and the price is passed as text, not a number.
    	btNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	Intent myIntent = new Intent(getApplicationContext(), Details1.class);
	        	myIntent.putExtras(getIntent().getExtras());
	        	myIntent.putExtra("stars", selStars);
	        	myIntent.putExtra("kost", selKostKey);
	        	myIntent.putExtra("room", selRoomKey);
	        	
	        	String hotelname = txtHotelName.getText().toString();
	        	if (hotelname.length() > 0) {
	        		myIntent.putExtra("hotelname", hotelname);
	        	}
	        	String maxprice = txtMaxPrice.getText().toString();
	        	if (maxprice.length() > 0) {
	        		myIntent.putExtra("maxprice", maxprice);
	        	}
	        	
	            // Request code 2 here is the same threshold value that onActivityResult checks for
	            // result codes.
	            startActivityForResult(myIntent, 2);
            	// Restores the normal text color after the touch listener turned it green.
            	btNext.setTextColor(Color.rgb(230, 230, 255));
			}
		});
    	// Returning false lets the event go on to normal click handling, so the button turns green
    	// on touch and onClick still fires.
    	btNext.setOnTouchListener(new View.OnTouchListener() {		
    		public boolean onTouch(View v, MotionEvent event) {
    			btNext.setTextColor(Color.GREEN);
    			return false;
    		}
    	});
	}
	
	/**
	 * Selects the first entry of each list, the same item each dialog shows as preselected.
	 */
	private void loadDefaults() {
		selRoom = arrRoom[0];
		btRoom.setText(selRoom);
		selKost = arrKost[0];
		btKost.setText(selKost);
		
		selRoomKey = arrRoomKey[0];
		selKostKey = arrKostKey[0];
	}

	/**
	 * Clears the rating to no stars and switches every star image off.
	 */
	private void all() {
		selStars = 0;
		ibtStar1.setImageResource(R.drawable.star_off);
		ibtStar2.setImageResource(R.drawable.star_off);
		ibtStar3.setImageResource(R.drawable.star_off);
		ibtStar4.setImageResource(R.drawable.star_off);
		ibtStar5.setImageResource(R.drawable.star_off);
	}
}
