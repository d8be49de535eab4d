/*
 * Screen that lists offers loaded from a web service whose URL is built from the intent extras.
 * onCreate reads accommodation-type translations from a raw resource, checks the network, appends
 * the query and runs run() on a worker thread behind a progress dialog. run() builds the adapter,
 * which downloads the data, rewrites descriptions through the translations and posts the result to
 * the UI thread through the handler. A "hotel" signal skips the list and opens Termins directly;
 * tapping an entry opens Termins with that entry's REC added to the URL.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.xml.sax.SAXException;

public class Result extends Activity implements Runnable 
{
	private ListingsEAdapter adapter;
	private ListView list;
	private TextView txtRegion;
	private String msg;
	private ProgressDialog dialog;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from the
	 * worker thread run there.
	 */
	private Handler handler = new Handler();
	private Bundle data;
	private TextView tv;
	/**
	 * Starts as the resource default; buildUrl replaces it with the "xmlURL" extra and appends
	 * query parameters.
	 */
	String xmlURL;
	public static String newline = System.getProperty("line.separator");
	/**
	 * Lower-cased code mapped to display text; filled by loadAccTypes and read by
	 * translateAcctypes.
	 */
	private HashMap<String, String> acctypes = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
 
        xmlURL = getString(R.string.data_web_service_url);
        setContentView(R.layout.result);
        
        init();
        loadAccTypes();
        
    	// When offline, isConnected shows its own dialog and nothing is loaded.
    	if(isConnected())
    	{
    		buildUrl();
        
    		dialog = new ProgressDialog(this);
    		dialog.setTitle(R.string.loading);
    		dialog.setMessage(getString(R.string.pleasewait));
    		// Cancelling the wait dialog closes the screen. The loading thread runs on, but opens
    		// nothing then.
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			public void onCancel(DialogInterface dialog)
    			{
    				Result.this.finish();
    			}
    		});
    		dialog.show();
    		new Thread(this).start();
    	};
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // we are coming back here if the sub activity returned a result
        if(resultCode >= 2)
        {
        	this.setResult(resultCode); 
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void init()
	{
        list = (ListView)findViewById(R.id.lstResults);
        txtRegion = (TextView)findViewById(R.id.txtRegion);
                
     	tv = (TextView)findViewById(R.id.txtNoResults);
     	tv.setVisibility(View.GONE);

     	list.setOnItemClickListener(new AdapterView.OnItemClickListener()
     	{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// addQueryParameter changes the field, so it is saved and restored afterwards;
				// each tap then starts from the list URL instead of piling up REC parameters.
				String oldXmlUrl = xmlURL;
				ListingsEAdapter.Result r = adapter.getItem(position);
				
				addQueryParameter("REC", r.hotelRef);
				
				Intent intent = new Intent(getApplicationContext(), Termins.class);
	            // Copies the caller's extras first, so the "xmlURL" put next overrides the copied
	            // one.
	            intent.putExtras(Result.this.getIntent());
	            intent.putExtra("xmlURL", xmlURL);
	            intent.putExtra("REC", r.hotelRef);
	            startActivityForResult(intent, 2);
	            xmlURL = oldXmlUrl;
			}
     		
     	});
	}
    
    private void buildUrl()
    {
    	data = this.getIntent().getExtras();
		xmlURL = data.getString("xmlURL");
	
		String target = data.getString("GroupRegion");
		// A missing target still sends ZIEL, with an empty value.
		if(target != null)
			addQueryParameter("ZIEL", target);
		else addQueryParameter("ZIEL", "");
    }

    private void addQueryParameter(String name, String value)
    {
    	// A base ending in "?" gets the pair directly ("base?" gives "base?ZIEL=x"); any other
    	// base gets "&" first ("base?ZIEL=x" gives "base?ZIEL=x&REC=h").
    	if(!xmlURL.endsWith("?")) xmlURL += "&";
		xmlURL += name + "=" + URLEncoder.encode(value);
    }

    private void loadAccTypes()
    {
		byte[] buffer;
		try
		{
			InputStream is = this.getResources().openRawResource(R.raw.acctypes);
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		}
		catch(IOException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}

		// acctypes
		String[] w = new String(buffer).split(newline);
		int sz = w.length;

		acctypes.clear();
		for(int p=0; p<sz; p++)
		{
			// Lines are "code = text"; a line without " = " is skipped. For "ab = Text" the key is
			// "ab" and the value "Text".
			String[] s = w[p].split(" = ");
			if(s.length >= 2)
			{
				// Carriage returns are stripped so CRLF files work when the separator is "\n";
				// keys are lower-cased to match the lower-cased descriptions.
				final String t1 = s[0].replace("\r", "").trim().toLowerCase();
				final String t2 = s[1].replace("\r", "").trim();
				acctypes.put(t1, t2);
			}
		}
    }
    
    public Boolean isConnected()
    {
        ConnectivityManager connec =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo net = connec.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        if (net != null && net.isConnectedOrConnecting())
        {
        	return true;
        }
        else
        {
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
        	                Result.this.finish();
        	            }
        	        });
        	   builder.create().show();
        	   return false;
    	}
    }
	
	public void run()
	{
		// An empty msg means success; any caught exception's message becomes the text shown
		// instead of the list.
		msg="";
	try{
         
        Log.i("Travel", "url: "+xmlURL);
        
        adapter = new ListingsEAdapter(this.getApplicationContext(), xmlURL);
        
        translateAcctypes();
        
        }
        catch (MalformedURLException e)
        {
        	msg = e.getMessage();
        }
        catch (URISyntaxException e)
         {
        	msg = e.getMessage();
         }
        catch (IOException e)
         {
        	msg = e.getMessage();
         }
        catch (SAXException e1) 
        {	       	
        	msg = e1.getMessage();
        	// On the "hotel" signal the list is skipped. Termins opens with the current URL and
        	// this screen closes; Termins hands its result on to this screen's caller.
        	if("hotel".equalsIgnoreCase(msg) && !isFinishing())
        	{
	    		Intent intent = new Intent(getApplicationContext(), Termins.class);
	            intent.putExtras(Result.this.getIntent());
	            intent.putExtra("xmlURL", xmlURL);
	            // The result Termins sets goes straight to this screen's caller, since this screen
	            // finishes right away.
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
        
        // Views may only be touched on the UI thread, so the outcome is applied through the
        // handler.
        handler.post(new Runnable()
        {
			public void run()
			{
				dialog.dismiss();
				// There are three outcomes: an error text, the no-hit text for an empty adapter,
				// or the list with its region title.
				if(msg.length()>0)
				{
					list.setVisibility(View.GONE);
		            tv.setVisibility(View.VISIBLE);
		            tv.setText(msg);
				}
				else if(adapter.getCount()==0)
				{
		            list.setVisibility(View.GONE);
		            tv.setVisibility(View.VISIBLE);
		            tv.setText(R.string.nohit);
				}
				else 
				{
		        	list.setAdapter(adapter);
		        	txtRegion.setText(getString(R.string.region)+": "+adapter.region);
				}
			}
        });
	}

	/**
	 * Each description is a slash-separated list of codes, rebuilt as their translations one per
	 * line, with unknown codes dropped. With "A" and "B" known, "A/x/B" becomes "TextA\nTextB"; if
	 * no code is known, the description ends up empty.
	 */
	private void translateAcctypes()
	{
		for(ListingsEAdapter.Result r: adapter.results)
		{
			String[] w = r.description.toLowerCase().split("/");
			r.description = "";
			
			for(String s: w)
			{
				String t = acctypes.get(s);
				if(t != null)
				{
					if(r.description.length()>0)
						r.description+="\n";
					r.description += t;
				}
			}
		}
	}

}
