/*
 * Builds a search URL from the criteria in the launching intent, downloads the region tree for it
 * on a worker thread, and lets the user filter the tree and pick a region, which opens Result with
 * that URL and region. onCreate runs init and buildUrl before starting the thread, because run
 * loads xmlURL into the adapter that the list shows. The worker shares msg, adapter and dialog
 * with the UI thread and hands its outcome over through handler, except when the parser's message
 * sends it straight on to Result.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

public class GroupsRegions extends Activity implements Runnable{

	private TextView tv;
	private ListView list;
	private MyTreeEAdapter adapter;

	private TextView txtSearch;

	private ProgressDialog dialog;

	/**
	 * Error text set by the worker thread; an empty string means the load succeeded. run writes it
	 * before the Runnable it posts reads it on the UI thread.
	 */
	private String msg;

	private Handler handler = new Handler();
	
	private Bundle data;

	public static String newline = System.getProperty("line.separator");

	String xmlURL;
	/**
	 * Count of kid values above zero, set in buildUrl and passed to Result as the kids extra.
	 */
	private int kidsCount;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	xmlURL = this.getString(R.string.data_web_service_url);

		setContentView(R.layout.groupsregion);

		adapter = new MyTreeEAdapter(this);
		
    	data = getIntent().getExtras();

		init();
		
		// Without a network, the alert from isConnected closes the screen, and no URL, progress
		// dialog or load is started.
		if(!isConnected())
			return;

		buildUrl();
		
		dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.loading);
		dialog.setMessage(getString(R.string.pleasewait));
		// Cancelling the wait closes the screen while the worker thread keeps running.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				
			}});
		dialog.show();		

		new Thread(this).start();
    }


    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A region click starts Result with request code 2. A result code of 2 or more is passed
		// on to this screen's caller and closes this screen too; RESULT_OK (-1) and
		// RESULT_CANCELED (0) leave the region list open.
		if(resultCode >=2){
			setResult(resultCode);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Returns true at once when a network is connected or connecting. Otherwise it shows an alert
     * that cannot be cancelled and returns false; both of its buttons finish the screen, and
     * Settings first opens the wireless settings.
     */
    public Boolean isConnected(){
    	ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo net = connec.getActiveNetworkInfo();
    	
		if (net != null && net.isConnectedOrConnecting()) {
			return true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("The application requires network access. Enable mobile network or Wi-Fi to download data.")
					.setCancelable(false)
					.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(i);
							finish();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			builder.create().show();

			return false;
		}

    }
    
    /**
     * Appends the parameters in a fixed order, sending an empty value rather than leaving a key
     * out, so every key except HA is present in each URL; HA appears only for flags that are set.
     */
    private void buildUrl() {
    	addQueryParameter("CFG", this.getString(R.string.CFG));
    	addQueryParameter("XPWP", this.getString(R.string.XPWP));

    	addQueryParameter("SF", "2");
  	
    	//RW
    	String airports = "";
    	// Airport keys that are present are joined with an x, so airportKey1 "A" and airportKey3
    	// "C" give RW=AxC; no airport keys give an empty RW.
    	String	airport = data.getString("airportKey1");
    	if(airport != null)
    		airports = airport;
		
		airport = data.getString("airportKey2");
		if(airport != null)
			airports += "x" + airport;
		
		airport = data.getString("airportKey3");
		if(airport != null)
			airports += "x" + airport;
		addQueryParameter("RW", airports);
		
    	//VON
		long dateFrom = data.getLong("dateFrom", 0);
		long dateTo = 0;
		if(dateFrom > 0){
			// Turns the date into a day offset from now: integer division rounds toward zero, then
			// 1 is added. 36 hours ahead gives 129600000 / 86400000 = 1, then 2; 12 hours ago
			// gives 0 + 1 = 1; two days ago gives -1, which sends an empty VON. dateFrom keeps
			// this offset for the BIS check.
			dateFrom =  (dateFrom - new Date().getTime())/ DateUtils.DAY_IN_MILLIS +1;
			if(dateFrom > 0)
				addQueryParameter("VON", Long.toString(dateFrom));
			else
		    	addQueryParameter("VON", "");
		}else
	    	addQueryParameter("VON", "");
		
    	//BIS
		dateTo = data.getLong("dateTo", 0);
		if(dateTo > 0){
			dateTo =  (dateTo -  new Date().getTime())/ DateUtils.DAY_IN_MILLIS +1;
			// BIS is sent only when its offset is greater than the VON offset, so offsets 2 and 2
			// send an empty BIS. Without a from date, dateFrom stays 0 and any to offset of 1 or
			// more passes.
			if(dateTo > dateFrom)
				addQueryParameter("BIS", Long.toString(dateTo));
			else
		    	addQueryParameter("BIS", "");
		}else
	    	addQueryParameter("BIS", "");

		//LMIN & LMAX
		String duration = data.getString("duration");
		if(duration != null){
			int min = 0;
			int max = 0;
			// The labels are tried in order with contains and the first match sets the range: "1
			// Woche" gives 7 and 7, and "> 22 Tage" gives 22 and 99. Text that matches no label
			// leaves both at 0, which sends LMIN and LMAX empty.
			if(duration.contains("1-4 Tage")){
				min = 1;
				max = 4;
			}else if(duration.contains("5-8 Tage")){
				min = 5;
				max = 8;
			}else if(duration.contains("1 Woche")){
				min = 7;
				max = 7;
			}else if(duration.contains("9-12 Tage")){
				min = 9;
				max = 12;
			}else if(duration.contains("13-15 Tage")){
				min = 13;
				max = 15;
			}else if(duration.contains("2 Wochen")){
				min = 14;
				max = 14;
			}else if(duration.contains("16-22 Tage")){
				min = 16;
				max = 22;
			}else if(duration.contains("3 Wochen")){
				min = 21;
				max = 21;
			}else if(duration.contains("> 22 Tage")){
				min = 22;
				max = 99;
			}
			if(min > 0)
				addQueryParameter("LMIN", Integer.toString(min));
			else
		    	addQueryParameter("LMIN", "");
			if(max > 0)
				addQueryParameter("LMAX", Integer.toString(max));
			else
				addQueryParameter("LMAX", "");
		}else{
	    	addQueryParameter("LMIN", "");
			addQueryParameter("LMAX", "");
		}

    	//RA
		int adultsCount=1;
		String adults = data.getString("adults");
		// A missing or non-numeric adults value makes parseInt throw, and the catch then sends an
		// empty RA.
		try{
			adultsCount= Integer.parseInt(adults);
			if(adults != null)
				addQueryParameter("RA", Integer.toString(adultsCount));
			else
		    	addQueryParameter("RA", "");
		}catch(Exception e){
	    	addQueryParameter("RA", "");			
		}
		
    	//KA1..KA3
		List<Integer> kids = new ArrayList<Integer>();
		int kid = data.getInt("kid1", 0);
		if(kid > 0)
			kids.add(kid);

		kid = data.getInt("kid2", 0);
		if(kid > 0)
			kids.add(kid);

		kid = data.getInt("kid3", 0);
		if(kid > 0)
			kids.add(kid);
		
		// Only kid values above zero are kept, in key order and moved to the front: kid1=0,
		// kid2=5, kid3=0 give KA1=5 with KA2 and KA3 empty.
		kidsCount = kids.size();
		for(int i = 0;i < 3; i++){
			if(i < kidsCount){
				addQueryParameter("KA" + Integer.toString(i+1), Integer.toString(kids.get(i)));
			}else
				addQueryParameter("KA" + Integer.toString(i+1), "");			
		}
		
    	//ST
		Integer hotelStars = data.getInt("stars", 0);
		if(hotelStars > 0)
			addQueryParameter("ST", Integer.toString(hotelStars));
		else
			addQueryParameter("ST", "");
		
		//VA
		String kost = data.getString("kost");
		if(kost != null){
			// Only the trimmed text after the first " = " is sent, so "label = AI" gives VA=AI;
			// text without " = " sends an empty VA.
			String[] parts = kost.split(" = ");
			if(parts.length > 1)
				addQueryParameter("VA", parts[1].trim());
			else
				addQueryParameter("VA", "");
		}else
			addQueryParameter("VA", "");

		//ZA
		String room = data.getString("room");
		if(room != null){
			String[] parts = room.split(" = ");
			if(parts.length > 1)
				addQueryParameter("ZA", parts[1].trim());
			else
				addQueryParameter("ZA", "");
		}else
			addQueryParameter("ZA", "");
		
		//HOTEL
		String hotelname = data.getString("hotelname");
		if(hotelname != null)
			addQueryParameter("HOTEL", hotelname);
		else
			addQueryParameter("HOTEL", "");
		
		//PMAX
		String maxPrice = data.getString("maxprice");
		if(maxPrice != null)
			addQueryParameter("PMAX", maxPrice);
		else
			addQueryParameter("PMAX", "");

		//HA
		if(data.getBoolean("directtobeach", false))
			addQueryParameter("HA", "1");
		
		// Like the directtobeach check above, each set flag appends a separate HA key in the order
		// of these checks, so directtobeach and family give "&HA=1&HA=3".
		if(data.getBoolean("animation", false))
			addQueryParameter("HA", "5");
		
		if(data.getBoolean("closetobeach", false))
			addQueryParameter("HA", "2");
		
		if(data.getBoolean("club", false))
			addQueryParameter("HA", "4");
		
		if(data.getBoolean("family", false))
			addQueryParameter("HA", "3");
		
		if(data.getBoolean("sports", false))
			addQueryParameter("HA", "6");
		
		if(data.getBoolean("wellness", false))
			addQueryParameter("HA", "7");

    }
    
    private void addQueryParameter(String name, String value){
    	// Each parameter gets a leading & unless the URL so far ends with ?. With a base URL
    	// ending in ?, the first call adds "CFG=..." and later calls add "&XPWP=...".
    	if(!this.xmlURL.endsWith("?"))
    		this.xmlURL += "&";
    	
    	// URLEncoder.encode escapes the value for a query string, so a space in a hotel name
    	// becomes + and = becomes %3D.
    	this.xmlURL += name + "=" + URLEncoder.encode(value);
    }
    
	public void init(){
		list = (ListView) findViewById(R.id.mylist);
		tv = (TextView) this.findViewById(R.id.txtNoResults);

		txtSearch = (TextView) this.findViewById(R.id.txtSearch);

		// This key listener and the text watcher below both rerun the filter and set the adapter
		// again so the list redraws. Returning false lets the key still reach the text field.
		txtSearch.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				String filter = txtSearch.getText().toString();
				adapter.search(filter);
				list.setAdapter(adapter);
				return false;
			}});
		
		txtSearch.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}

			@Override
			public void afterTextChanged(Editable s) {

				String filter = txtSearch.getText().toString();
				adapter.search(filter);
				list.setAdapter(adapter);
				
			}
			
		});
	
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The row is darkened on every click, whether or not the click opens anything.
				view.setBackgroundColor(Color.rgb(20, 20, 20));
				
				// The clicked item's tag holds the selection; a tag shorter than three characters
				// opens nothing.
				MyTreeEAdapter.Child child = (MyTreeEAdapter.Child)adapter.getItem(position);
				String sel = (String)child.tag;

				if(sel.length() >= 3){ //true REGION selected
					Intent intent = new Intent(getApplicationContext(), Result.class);  
					// Result gets all of this screen's extras plus the kid count, the built URL
					// and the chosen tag. Request code 2 routes its outcome back to
					// onActivityResult.
					intent.putExtras(getIntent());
					intent.putExtra("kids", kidsCount);
			        intent.putExtra("xmlURL", xmlURL); 
			        intent.putExtra("GroupRegion", sel);
					startActivityForResult(intent, 2);
					
				}
				
			}
			
		});

	}
	
	public void run(){
		
		msg ="";
		
		try {
			Log.i("Travel","url: " + xmlURL);
			RegionsXMLParses parser = new RegionsXMLParses(this, xmlURL);
			List<MyTreeEAdapter.Group> groups = parser.getGroups();
			adapter.loadTree(groups);
			
		}catch (MalformedURLException e) {
			msg = e.getMessage();
		} catch (URISyntaxException e) {
			msg = e.getMessage();
		} catch (IOException e) {
			msg = e.getMessage();
		} catch (SAXException e) {
		
			
			msg = e.getMessage();
			// The parser reports through the exception message that the server answered with
			// offers or a hotel instead of regions. Both cases skip region choice and open Result
			// with the same URL. Result hands its result on to this screen's caller. A screen closed
			// by cancelling the wait opens nothing.
			if("angebote".equalsIgnoreCase(msg) && !isFinishing()){
				Intent intent = new Intent(getApplicationContext(), Result.class);  
				intent.putExtras(getIntent());
		        intent.putExtra("xmlURL", xmlURL); 
		        intent.putExtra("kids", kidsCount); 
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				dialog.dismiss();
				finish();
				return;
			}else if("hotel".equalsIgnoreCase(msg) && !isFinishing()){
				Intent intent = new Intent(getApplicationContext(), Result.class);  
				intent.putExtras(getIntent());
		        intent.putExtra("xmlURL", xmlURL); 
		        intent.putExtra("kids", kidsCount); 
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				dialog.dismiss();
				finish();
				return;
			}
		}
		// An exception without a message still shows as an error.
		if(msg == null)
			msg = getString(R.string.xmlerror);
		
		// Shows the outcome on the UI thread: the error text, the nohit text when the tree is
		// empty, or else the filled list.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
				
				if(msg.length() > 0){
					list.setVisibility(View.GONE);
					tv.setVisibility(View.VISIBLE);
					tv.setText(msg);
				}else if(adapter.getCount() == 0){
					list.setVisibility(View.GONE);
					tv.setVisibility(View.VISIBLE);
					tv.setText(R.string.nohit);
				}else
					list.setAdapter(adapter);
				
			}
		});
		  
		
	}
	
}
