/*
 * Second step of the search form: gathers seven checkbox flags and forwards them, together with
 * every extra received from Details, to GroupsRegions. As in Details, the next screen is started
 * with request code 2, and a returning result code of 2 or more is passed up while this screen
 * finishes, so such a result closes each screen of the chain in turn.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class Details1 extends Activity {

	private CheckBox cbDirectToBeach;
	private CheckBox cbAnimation;
	private CheckBox cbCloseToBeach;
	private CheckBox cbClub;
	private CheckBox cbFamily;
	private CheckBox cbSports;
	private CheckBox cbWellness;
	private Button btNext;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details1);
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Lower codes, such as RESULT_CANCELED after the back key, keep this screen open for
	    // another attempt.
	    if (resultCode >= 2) {
	        // Pass on the activity result to the target caller.
	        setResult(resultCode);
	        finish();
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void init() {
		cbDirectToBeach = (CheckBox)this.findViewById(R.id.chkDirectToBeach);
		cbAnimation = (CheckBox)this.findViewById(R.id.chkAnimation);
		cbCloseToBeach = (CheckBox)this.findViewById(R.id.chkCloseToBeach);
		cbClub = (CheckBox)this.findViewById(R.id.chkClub);
		cbFamily = (CheckBox)this.findViewById(R.id.chkFamily);
		cbSports = (CheckBox)this.findViewById(R.id.chkSports);
		cbWellness = (CheckBox)this.findViewById(R.id.chkWellness);
		btNext = (Button)this.findViewById(R.id.btNext);
		
    	btNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Call next activity
	        	Intent myIntent = new Intent(getApplicationContext(), GroupsRegions.class);
	        	// Forwarding the incoming extras keeps stars, keys, hotel name and price from
	        	// Details; each flag below is always put, true or false, so none is ever absent.
	        	myIntent.putExtras(getIntent().getExtras());
	        	myIntent.putExtra("directtobeach", cbDirectToBeach.isChecked());
	        	myIntent.putExtra("animation", cbAnimation.isChecked());
	        	myIntent.putExtra("closetobeach", cbCloseToBeach.isChecked());
	        	myIntent.putExtra("club", cbClub.isChecked());
	        	myIntent.putExtra("family", cbFamily.isChecked());
	        	myIntent.putExtra("sports", cbSports.isChecked());
	        	myIntent.putExtra("wellness", cbWellness.isChecked());
	        	
	            startActivityForResult(myIntent, 2);
            	// Undoes the green color set on touch once the next screen is started.
            	btNext.setTextColor(Color.rgb(230, 230, 255));
			}
		});
    	// Returning false keeps the event flowing to the click listener, which only runs because
    	// of this.
    	btNext.setOnTouchListener(new View.OnTouchListener() {		
    		public boolean onTouch(View v, MotionEvent event) {
    			btNext.setTextColor(Color.GREEN);
    			return false;
    		}
    	});
	}

}
