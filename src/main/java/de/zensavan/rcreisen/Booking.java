/*
 * Submits a booking over HTTP on a background thread, appending the device id and a derived token
 * to the request URL, and shows the service's reply. onCreate takes the submit URL from the
 * intent, shows a progress dialog and starts the thread. submit turns the reply into a message and
 * either finishes with result 4 for coupon messages or posts the text and any collected TableRows
 * to the UI thread. The SAX callbacks turn element text into those rows, and the two buttons
 * finish with result 2 or 3.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class Booking extends Activity implements ContentHandler{

	private String xmlURL = "http://ws.holiday-one.example/booking/submit";
    
	List<TableRow> rows = new ArrayList<TableRow>();
	private Handler handler = new Handler();
	private TextView txtBooking;
	private ProgressDialog dialog;
	private TableLayout tableInfo;
	private Button btExit;
	private Button btNewBooking;
	private String msg = "";
	private String text = "";
	/**
	 * Set between startElement and endElement, so characters only collects text inside an element.
	 */
	private Boolean isInElement = false;
	
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.booking);
	        init();
			dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.loading);
			dialog.setMessage(getString(R.string.pleasewait));
			dialog.show();
	        new Thread(new Runnable() {
				public void run() {
					//signiere
					xmlURL = xmlURL + Booking.this.getSecurityToken();
					submit();
				}
	        }).start();
	    }
	   
	   private void init()
	   {
		   xmlURL = getIntent().getExtras().getString("xmlURL");
		   txtBooking = (TextView)findViewById(R.id.txtBooking);
		   btExit = (Button) findViewById(R.id.btExit);
		   btNewBooking = (Button) findViewById(R.id.btNewBoking);
		   btExit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(2);
				finish();
			}
		});
		   btNewBooking.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				setResult(3);
				finish();
			}
		});
	   }

	
	
	public void submit() {
		try  { 
			Log.i("Travel", "submit: " + xmlURL); 
		    DefaultHttpClient httpclient = new DefaultHttpClient(); 
		    HttpGet httpget = new HttpGet(xmlURL); 
		    HttpEntity entity = httpclient.execute(httpget).getEntity(); 
		    

			// Reads to the end of the stream, with or without a Content-Length, and closes it.
			byte[] buffer = EntityUtils.toByteArray(entity);
				
				String response = new String(buffer);
				Boolean isSucc = false;
				// A reply not starting with "<" is used as a plain text message. For XML, no
				// Message element means success. Otherwise the text from "<Message" plus 9
				// characters, just past "<Message>", up to the next "</" is the message.
				if(!response.startsWith("<"))
				{
					msg = response.trim();
				}
				else
				{
				
					int k = response.indexOf("<Message");
					if(k==-1)
					{
						msg = getString(R.string.booked);
						isSucc = true;
					}
					else
					{
						msg = response.substring(k+9);//9-Hinter '>' 
						msg = msg.split("</")[0];
					}
				}
				// Coupon messages end the activity with result 4 and the message in "msg" for the
				// caller, skipping the table.
				if(!isSucc && (msg.contains("Ihr Coupon") || msg.contains("Der Coupon")))
				{
					Intent data = new Intent();
					data.putExtra("msg", msg);
					setResult(4, data);
					dialog.dismiss();
					finish();	
					return;
				}
				
				// Views may only be changed on the UI thread, so the text is posted rather than
				// set from this worker thread.
				txtBooking.post(new Runnable() {
					
					public void run() {
						txtBooking.setText(msg);
					}
				});		 
		}  
		catch (final Exception e) { 
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
		 // Runs after both success and failure so the dialog is dismissed. The coupon path never
		 // reaches it and dismisses the dialog itself.
		 handler.post(new Runnable() {
			
			public void run() {
				
				for(TableRow tr : rows)
					tableInfo.addView(tr);
				
				dialog.dismiss();
			}
		});
	}
	
	
	/**
	 * Returns the first run of digits: "Kat 4.5" skips "Kat ", stops at "." and gives "4". With no
	 * digits it returns "".
	 */
	private String getNumber(String txt)
	{
		int i = 0;
		while((txt.length()>i) && (txt.charAt(i)<'0' || txt.charAt(i)>'9'))
			i++;
		txt = txt.substring(i);
		i=0;
		while((txt.length()>i) && (txt.charAt(i)>='0' && (txt.charAt(i)<='9')))
			i++;		
		return txt.substring(0,i);
	}
	
	
	private void addRow(String key, String value)
	{
		TextView tvValue = new TextView(this);
		tvValue.setText(value);
		addRow(key, tvValue);
	}
	
	/**
	 * Builds a bold, right-aligned label in the first column and the padded value view in the
	 * second. The row is only queued in rows, not shown yet.
	 */
	private void addRow(String key, View value)
	{
		TableRow tr = new TableRow(this);
		TextView tvInfo = new TextView(this);
		tr.addView(tvInfo);
		tr.addView(value);
		rows.add(tr);
		
		tvInfo.setGravity(Gravity.RIGHT);
		value.setPadding(10, 0, 0, 0);
		tvInfo.setTypeface(Typeface.DEFAULT_BOLD);
		tvInfo.setText(key);
		
		
		
		
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(isInElement)
		text += new String(ch, start, length);
	}

	
	public void endDocument() throws SAXException {

	};

	
	public void endElement(String uri, String localName, String qName)throws SAXException {
	
		isInElement = false;
		localName = localName.toUpperCase();
		// The checks use contains and run in this order, so a name holding several keys takes the
		// first match. For example, "ABFLUGORT" becomes "City:" through ORT.
		if(localName.contains("HOTEL"))
			addRow("Hotel:", text);
		else
		if(localName.contains("ORT"))
			addRow("City:", text);
		else
		if(localName.contains("DESTINATION"))
			addRow("Hotel:", text);
		else
		if(localName.contains("LSTG"))
			addRow("hotel\u2019s services:", text);
		else
		if(localName.contains("ABFLUG"))
			addRow("Departure airport:", text);
		else
		if(localName.contains("VANAME"))
			addRow("Tour op:", text);
		else
		if(localName.contains("KAT"))
		{
			// The digits in the category text give the number of star images, so "3" shows three
			// stars.
			int kat = Integer.parseInt(getNumber(text));
			LinearLayout lo = new LinearLayout(this);
			for(int i=0; i<kat;i++)
			{
				ImageView img = new ImageView(this);
				img.setImageResource(R.drawable.star_on);
				lo.addView(img);
			}
			addRow("Hotel category", lo);
		}
		else
		if(localName.contains("TAGE"))
			addRow("Duration:", text+" days");
		else
		if(localName.contains("TERMIN"))
			addRow("Date:", text);
		else
		if(localName.matches("KP\\d")) //Kinderpreis
			addRow("Child "+localName.substring(2, 3)+" price:", text+",- \u20ac");			
		
	}

	
	public void endPrefixMapping(String prefix) throws SAXException {
		
	}

	
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		
			}

	
	public void processingInstruction(String target, String data) throws SAXException {
		
	}

	
	public void setDocumentLocator(Locator locator) {
		
	}

	
	public void skippedEntity(String name) throws SAXException {
		
		

	}

	
	public void startDocument() throws SAXException {

	}

	
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		// Clears text for each element, so a parent's text collected before a child element starts
		// is lost.
		text = "";
		isInElement= true;
	}

	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		

	}
	
	private String getSecurityToken()
	{
		  TelephonyManager mTelephonyMgr = (TelephonyManager)
          getSystemService(TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		if(imei == null) imei = "";	// a device without a phone has no id
		String _token = getToken(imei);
		// Without a token the service refuses the booking with its own message.
		if(_token == null) _token = "";
		_token = _token.trim();
		byte[] token = _token.getBytes();
		byte[] phoneid = imei.getBytes();

		// The hash is as long as the longer of the device id and the token, and each byte is
		// mapped into A–Z by abs mod 26 plus 'A'. Where both exist the bytes are XORed: '1' (49)
		// XOR 'a' (97) = 80, and 80 mod 26 = 2, giving 'C'. Past the shorter one, the longer one's
		// byte is used alone.
		int len = phoneid.length>token.length?phoneid.length:token.length;

		byte[] our_hash = new byte[len];
		for(int i =0; i < len ; i++)
		{
			if(i>=phoneid.length)	//token ist laenger
				our_hash[i] = (byte) ((Math.abs(token[i])%26) + 'A');
			else
				if(i>=token.length)	//dann haengen wir mit Kennung hinten dran
					our_hash[i] = (byte) ((Math.abs(phoneid[i])%26) + 'A');
				else	//xorieren	
					our_hash[i] = (byte) ((Math.abs(phoneid[i]^token[i])%26) + 'A');
		}
		String str_our_hash = new String(our_hash);
		// The device id is sent as is, next to the derived hash, as query parameters appended to
		// the submit URL.
		return "&phoneID="+imei+"&token="+str_our_hash;
	}
	
	
    String getToken( String phoneid )
    {
        String result=null;

        try
        {
            // Create a new HttpClient and GET request
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet("https://ws.holiday-two.example/booking.asmx/makeToken?phoneid="+phoneid);

            // Execute HTTP GET request
            HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			byte[] buffer = EntityUtils.toByteArray(entity);
				result = new String(buffer);
				// The token is the text after "OK: " up to the next "</". If the marker is missing
				// or starts the reply, null is returned. A thrown exception is printed and also
				// leaves null.
				int k = result.indexOf("OK: ");
				if(k>0)
				{
					result = result.substring(k + 4);
					result = result.split("</")[0];
				}
				else
					return null;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
    }
    
}
