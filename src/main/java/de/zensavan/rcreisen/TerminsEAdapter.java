package de.zensavan.rcreisen;

import android.content.Context;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/*
 * Termin <airport><duration><startdate><price><page>
 * page : nohit wenn keine antwort
 * airport: ABFLUG
 * startdate :DATUM
 * duration: TAGE
 * price: PREIS
 * 
 * */

class TerminsEAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Result> results;
	Context mContext;
	private URI uri;
	/**
	 * The caller's list itself is held, not a copy, so later additions take effect on the next
	 * refresh.
	 */
	private List<String> booksToIgnore;
	/**
	 * Holds the text of the last REC element read. It stays empty if the feed has none.
	 */
	private String rec ="";
	public String region ="";
	
	/**
	 * Fetches and parses during construction, so this blocks until the download ends. Parse and
	 * network errors reach the caller as exceptions.
	 */
	public TerminsEAdapter(Context context, String xmlUrl, List<String> booksRefToIgnore) throws URISyntaxException, MalformedURLException, IOException, SAXException {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.results = new ArrayList<Result>();
		this.booksToIgnore = booksRefToIgnore;
		
	    uri = new URI(xmlUrl);
	      
		refreshContent();
	}
	
	public void refreshContent() throws MalformedURLException, IOException, SAXException {		
		// The list is cleared so that a refresh replaces the results instead of appending to them.
		results.clear();
		URLConnection connection;
		connection = uri.toURL().openConnection();
		connection.connect();
		InputStream is = connection.getInputStream();
		// The stream is closed in the finally block, also when the parse fails.
		try {
		Xml.parse(is, Xml.Encoding.UTF_8,  new ContentHandler() {
			Result t;
			
			@Override
			public void setDocumentLocator(Locator locator) {}

			@Override
			public void startDocument() throws SAXException {}

			@Override
			public void endDocument() throws SAXException {}

			@Override
			public void startPrefixMapping(String prefix, String uri)
					throws SAXException {
			}

			@Override
			public void endPrefixMapping(String prefix) throws SAXException {}

			// Codes: 1 PAGE, 2 ABFLUG, 3 DATUM, 4 PREIS, 5 TAGE, 6 REF, 7 REC, 0 ignored. The code
			// is reset at every end tag, so text between elements is not captured.
			Integer curentElement = 0;

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes atts) {
				if (localName.equalsIgnoreCase("TERMIN"))
					t = new Result();
				else {
					if (localName.equalsIgnoreCase("PAGE"))  {
						curentElement = 1;
					}
					else if (localName.equalsIgnoreCase("ABFLUG")) {
						curentElement = 2;
					}
					else if (localName.equalsIgnoreCase("DATUM")) {
						curentElement = 3;
					}
					else if (localName.equalsIgnoreCase("PREIS")) {
						curentElement = 4;
					}
					else if (localName.equalsIgnoreCase("TAGE")) {
						curentElement = 5;
					}
					else if (localName.equalsIgnoreCase("REF")) {
						curentElement = 6;
					}
					else if (localName.equalsIgnoreCase("REC")) {
						curentElement = 7;
					}
					else
						curentElement = 0;
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				curentElement = 0;
				if (localName.equalsIgnoreCase("TERMIN")) {
					// A TERMIN whose ref is in the ignore list is dropped.
					if (booksToIgnore != null && booksToIgnore.size() > 0) {
						if (!booksToIgnore.contains(t.ref))
							results.add(t);
					}
					else 
						results.add(t);
					t = null;
				}
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// Creates a Result when text arrives outside a TERMIN, so the assignments below
				// never see null.
				if (t == null)
					t = new Result();
				
				switch (curentElement) {
				case 1:
					// "nohit" drops everything gathered so far. Any value other than "hotel"
					// aborts the whole parse with the filter error message.
					String inf = new String(ch, start, length);
					if (inf.equalsIgnoreCase("nohit")) {
						results.clear();
						t = null;
					}
					else if (!inf.equalsIgnoreCase("hotel"))
						throw new SAXException(mContext.getString(R.string.filtererror));
					break;
				case 2:
					// Airport text is appended, so text delivered in several chunks is joined.
					t.airport += new String(ch, start, length);
					break;
				case 3:
					t.startingDate = new String(ch, start, length);
					break;
				case 4:
					try {
						// A price that is not numeric becomes 0, so that entry sorts first.
						t.price = Integer.parseInt(new String(ch,start, length));
					}
					catch (Exception e) {
						t.price = 0;
					}
					break;
				case 5:
					t.duration = new String(ch, start, length);
					break;
				case 6:
					t.ref = new String(ch, start, length);
					break;
				case 7:
					rec = new String(ch, start, length);
					break;
				}
			}

			@Override
			public void ignorableWhitespace(char[] ch, int start, int length)
					throws SAXException {
			}

			@Override
			public void processingInstruction(String target, String data)
					throws SAXException {
			}

			@Override
			public void skippedEntity(String name) throws SAXException {
			}
		});
		} finally {
			is.close();
		}
		
		//Order results by price
		Boolean swapped = true;
		while (swapped) {
			swapped = false;
			for (int i = 1; i < results.size(); i++) {
				Result a = results.get(i-1);
				Result b =results.get(i);
				if (a.price > b.price) {
					results.remove(a);
					results.add(i, a);
					swapped = true;
				}
			}
		}
	}
	
	/**
	 * The number of items in the list is the number of parsed results.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return results.size();
	}

	/**
	 * Returns the result shown at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Result getItem(int position) {
		return results.get(position);
	}

	/**
	 * Use the list index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;
			
		// When convertView is not null, we can reuse it directly, there is no need
		// to reinflate it. We only inflate a new View when the widget supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.terminslistview, null);
			
			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.txtAirport = (TextView) convertView.findViewById(R.id.txtAirport);
			holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
			holder.txtStartDate = (TextView) convertView.findViewById(R.id.txtStartDate);
			holder.txtEndDate = (TextView) convertView.findViewById(R.id.txtEndDate);
			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView we want
			// to update.
			// This call saves us from calling findViewById on the row View.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder
		final Result t = results.get(position);
		holder.txtAirport.setText(t.airport);
		holder.txtDuration.setText(mContext.getString(R.string.days) + ": " + t.duration);
		holder.txtPrice.setText(mContext.getString(R.string.price) +": " +  t.price + ",- \u20AC");
		
		//Caculate endingDate
		try {
			// The start date is expected as "d.m.yy". For example, "5.3.24" with duration "7"
			// shows 05.03.24 to 12.03.24. If the date has fewer than three parts, or any number
			// fails to parse, the end date shows "*".
			List<String> w = split(t.startingDate, '.');
			if (!(w.size() < 3)) {
				int d = Integer.parseInt(t.duration);
				
		        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		        Calendar  calendar = Calendar.getInstance();
		        // Calendar months start at 0, hence the -1. The two-digit year is taken as 20yy.
		        calendar.set(Integer.parseInt(w.get(2)) + 2000, Integer.parseInt(w.get(1)) - 1, Integer.parseInt(w.get(0)));
		        // startingDate is rewritten in place as "dd.MM.yy". Parsing that value again on a
		        // later call gives the same date.
		        t.startingDate = sdf.format(calendar.getTime());
		       	calendar.add(Calendar.DATE, d);
		       	t.endingDate = sdf.format(calendar.getTime());
		       	holder.txtEndDate.setText(t.endingDate);
			}
			else
				throw new Exception();
		}
		catch (Exception e) {
			holder.txtEndDate.setText("*");
		}
		holder.txtStartDate.setText(t.startingDate);
		return convertView;
	}

	/**
	 * For example, "5.3.24" gives [5, 3, 24], and "5..24" gives [5, "", 24]. A trailing separator
	 * adds no empty part: "5.3." gives [5, 3]. An empty string gives an empty list.
	 */
	public static List<String> split(String str, Character expr) {
		List<String> r = new ArrayList<String>();
		int s = 0;

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == expr) {
				r.add(str.substring(s, i));
				s = i + 1;
			} else if (i + 1 == str.length()) {
				r.add(str.substring(s));
			}
		}
		
		return r;
	}
	
	/**
	 * The fields default to "" and 0, so an element missing from the feed shows as blank.
	 */
	public static class Result {
		String startingDate = "";
		String endingDate = "";
		String duration = "";
		String airport = "";
		int price = 0;
		String ref = "";
	}

	/**
	 * Termins appends this value as the REC parameter of the book URL.
	 */
	public String getRec() {
		return rec;
	}
	
	static class ViewHolder {
		TextView txtAirport;
		TextView txtDuration;
		TextView txtStartDate;
		TextView txtEndDate;
		TextView txtPrice;
	}
}
