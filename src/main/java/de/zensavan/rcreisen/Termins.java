/*
 * Loads a list of offers from the XML URL passed in the intent extras and lets the user pick one.
 * onCreate checks connectivity, shows a progress dialog and runs this activity's run method on a
 * new thread, where a TerminsEAdapter downloads and parses the list. The result goes back to the
 * UI thread through the handler and shows as the list, an error text or a no-hit text. Tapping a
 * row opens Books with extra query parameters. Its result either hides a book and reloads, or is
 * passed on to the caller.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class Termins extends Activity implements Runnable  {
	private ProgressDialog dialog;
	private String xmlURL, msg, terminsXmlUrl;
	private Handler handler = new Handler();
	private ListView list;
	private TextView tv;
	private TerminsEAdapter adapter;
	private Bundle bundle;
	/**
	 * Static, so it is shared by every Termins instance for the life of the process. Entries are
	 * never removed, and a repeated ref is added again.
	 */
	private static List<String> booksToIgnore = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.termins);
	    init();
	 	refreshTermins();
	}
	
	/**
	 * When offline, isConnected shows its alert and nothing loads. Each reload replaces the dialog
	 * field with a new progress dialog.
	 */
	private void refreshTermins() {
		if (isConnected()) {
		    dialog = new ProgressDialog(Termins.this);
			dialog.setTitle(R.string.loading);
			dialog.setMessage(getString(R.string.pleasewait));
			dialog.show();		
			new Thread(Termins.this).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 4 hides the returned book ref and reloads. Other codes of 2 or more are passed to
		// the caller and close this screen. Lower codes, such as RESULT_OK (-1) or RESULT_CANCELED
		// (0), change nothing here.
		if (resultCode == 4) {
			Bundle bundle = data.getExtras();
			
			if (bundle != null && bundle.containsKey("ignore")) {
				String bookToIgnore =  bundle.getString("ignore");
				if (bookToIgnore != null) {
					Log.i("bookToIgnore: ", bookToIgnore);
					booksToIgnore.add(bookToIgnore);
				} 
				else
				Log.i("bookToIgnore: ","null");
			}

			refreshTermins();
		}
		else if (resultCode >= 2) {
			setResult(resultCode);
			this.finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void init() {
		bundle = this.getIntent().getExtras();

		// The intent must carry extras with "xmlURL". terminsXmlUrl keeps this base, while xmlURL
		// is rebuilt from it on each click.
		terminsXmlUrl = xmlURL = bundle.getString("xmlURL");

		list = (ListView) findViewById(R.id.lstResults);
		tv = (TextView) findViewById(R.id.txtNoResults);
		tv.setVisibility(View.GONE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
	        	final TerminsEAdapter.Result sel = adapter.getItem(position);
	        
	        	// With ref "B7" and an empty rec, the base URL gains "&BOOK=B7&REC=". Both
	        	// branches append a REC parameter.
	        	xmlURL = terminsXmlUrl + "&BOOK=" + sel.ref;		
	    		String rec = adapter.getRec();
	    		if (rec.length() > 0) 
	    			xmlURL +=  "&REC="+ rec;
	    		else
	    			xmlURL +=  "&REC=";
	        		
	        	Intent intent = new Intent(getApplicationContext(), Books.class);
	            // The caller's extras are copied first, so the two puts below override or add to
	            // them.
	            intent.putExtras(getIntent());
	            intent.putExtra("xmlURL", xmlURL);
	            intent.putExtra("book", sel.ref);
	            
	            startActivityForResult(intent,2);
	        }
	    });
	}
	/**
	 * On false, the dialog cannot be dismissed by tapping outside it. Both of its buttons finish
	 * this activity.
	 */
	public Boolean isConnected() {
	
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo net = connec.getActiveNetworkInfo();
        if (net == null || !net.isConnectedOrConnecting()) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("The application requires network access. Enable mobile network or Wi-Fi to download data.")
	               .setCancelable(false)
	               .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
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
        return true;
     }
	
	@Override
	public void run() {
		// This runs off the UI thread. Resetting msg stops an error from an earlier load from
		// showing again.
		msg = "";
		try {
			Log.i("Travel","url: " + xmlURL);
			// The list is always fetched from the base URL, not from the BOOK-extended xmlURL that
			// is logged. The constructor does the download and parse, and it can throw.
			adapter = new TerminsEAdapter(getApplicationContext(),terminsXmlUrl, booksToIgnore);
		} catch (MalformedURLException e) {
			msg = e.getMessage();
		} catch (URISyntaxException e) {
			msg = e.getMessage();
		} catch (IOException e) {
			msg = e.getMessage();
		} catch (SAXException e) {
			msg = e.getMessage();
		}
		// An exception without a message still shows as an error.
		if (msg == null)
			msg = getString(R.string.xmlerror);
		// Views must be changed on the UI thread. After a failed first load the adapter is still
		// null, so msg is checked before the adapter is used.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (msg.length() > 0) {
					list.setVisibility(View.GONE);
	        		tv.setVisibility(View.VISIBLE);
	        		tv.setText(msg);
				}
				else if (adapter.getCount() == 0) {
					list.setVisibility(View.GONE);
	        		tv.setVisibility(View.VISIBLE);
	        		tv.setText(R.string.nohit);
				}
				else
					list.setAdapter(adapter);
				
				// The progress dialog is closed in all three outcomes.
				dialog.dismiss();
			}
		});
	}
}
