/*
 * Downloads an offer list as XML from one URL and parses it with a SAX handler into Result rows
 * sorted by ascending price. Each row is shown with its hotel name, city, description, duration,
 * price, stars and a thumbnail. The constructor loads at once, so it throws on network or parse
 * errors; refreshContent can be called again to reload into the same list. getView keeps each
 * row's views on its Result and starts a thumbnail download whenever a row without a stored image
 * is shown.
 */
package de.zensavan.rcreisen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

class ListingsEAdapter extends BaseAdapter {
	Context mContext;
	private LayoutInflater mInflater;
	private URI uri;

	static class ViewHolder {
		View convertView;
		ImageView image;
		TextView txtHotelname;
		TextView txtCity;
		TextView txtDuration;
		TextView txtDescription;
		ImageView[] imageStar = new ImageView[5];
		TextView txtPrice;
	}

	public static class Result {
		Bitmap image;
		String imageUrl = "";
		String hotelname = "";
		String city = "";
		String description = "";
		String duration = "";
		String stars = "";
		int price = 0;
		String hotelRef = "";

		/**
		 * Views built for this row by getView; once set, every later getView for this row returns
		 * the same view.
		 */
		ViewHolder holder;
	}

	public List<Result> results;
	private Bitmap bmpNone;
	/**
	 * Set from REGION text during parsing; refreshContent does not reset it.
	 */
	public String region = ""; 

	public ListingsEAdapter(Context context, String xmlUrl) throws URISyntaxException,
			MalformedURLException, IOException, SAXException{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		results = new ArrayList<Result>();
		uri = new URI(xmlUrl);
		this.refreshContent();

		// Gray 100 x 75 placeholder shown while a row has no downloaded thumbnail.
		bmpNone = Bitmap.createBitmap(100, 75, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(bmpNone);
		c.drawColor(Color.GRAY);

	}

	public void refreshContent() throws MalformedURLException, IOException, SAXException {

		// The old rows are dropped on each call, and the download and parse run on the calling
		// thread.
		results.clear();

		URLConnection connection = uri.toURL().openConnection();
		connection.connect();
		InputStream is = connection.getInputStream();

		// The stream is closed in the finally block, also when the parse fails.
		try {
		Xml.parse(is, Xml.Encoding.UTF_8, new ContentHandler() {

			// Code of the element whose text is being read: 1 for PAGE, 2 for HOTEL, and so on up
			// to 10 for REGION; 0 for any other element.
			Integer curentElement = 0;
			Result item;

			@Override
			public void startPrefixMapping(String prefix, String uri)
					throws SAXException {
			}

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes atts) {

				if (localName.equalsIgnoreCase("ANGEBOT")) {
					item = new Result();

				} else if (localName.equalsIgnoreCase("PAGE")) {
					this.curentElement = 1;
				} else if (localName.equalsIgnoreCase("HOTEL")) {
					this.curentElement = 2;
				} else if (localName.equalsIgnoreCase("PICREF")) {
					this.curentElement = 3;
				} else if (localName.equalsIgnoreCase("ORT")) {
					this.curentElement = 4;

				} else if (localName.equalsIgnoreCase("PREIS")) {
					this.curentElement = 5;

				} else if (localName.equalsIgnoreCase("KAT")) {
					curentElement = 6;

				} else if (localName.equalsIgnoreCase("TAGE")) {
					curentElement = 7;

				} else if (localName.equalsIgnoreCase("LSTG")) {
					curentElement = 8;

				} else if (localName.equalsIgnoreCase("REF")) {
					curentElement = 9;

				} else if (localName.equalsIgnoreCase("REGION")) {
					curentElement = 10;

				} else {
					this.curentElement = 0;

				}

			}

			@Override
			public void startDocument() throws SAXException {
			}

			@Override
			public void skippedEntity(String name) throws SAXException {
			}

			@Override
			public void setDocumentLocator(Locator locator) {
			}

			@Override
			public void processingInstruction(String target, String data)
					throws SAXException {
			}

			@Override
			public void ignorableWhitespace(char[] ch, int start, int length)
					throws SAXException {
			}

			@Override
			public void endPrefixMapping(String prefix) throws SAXException {
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Resetting to 0 at every close means text between elements is ignored. A finished
				// ANGEBOT row is added in document order.
				curentElement = 0;

				if (localName.equalsIgnoreCase("ANGEBOT")) {
					results.add(item);
					item = null;
				}

			}

			@Override
			public void endDocument() throws SAXException {
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {

				String inf;

				// Any text, even outside an ANGEBOT, creates a row if none exists. Fields read
				// before the first ANGEBOT land in an object that the next ANGEBOT start replaces.
				if(item == null)
					item = new Result();
				
				switch (curentElement) {

				// PAGE text decides the kind of answer, compared without case. "nohit" empties the
				// rows, "hotel" aborts with that message, and anything other than "angebote"
				// aborts with the filtererror text.
				case 1:
					inf = new String(ch, start, length);
					if(inf.equalsIgnoreCase("nohit")){
						results.clear();
						item = null;
					}else if(inf.equalsIgnoreCase("hotel")){
						throw new SAXException("hotel");
					}else if(!inf.equalsIgnoreCase("angebote")){
						throw new SAXException(mContext.getString(R.string.filtererror));
					}
					break;
				case 2: // HOTEL name
					// SAX may split one text node over several characters calls, so hotel name and
					// description are joined with +=, while the other fields keep only the last
					// piece.
					item.hotelname += new String(ch, start, length);
					break;

				case 3: // PICREF imageUrl
					String imageRef = new String(ch, start, length);
					item.imageUrl = "http://www.travel-thumbs.example/thumbs/" + imageRef
							+ ".jpg";
					break;

				case 4: // ORT
					item.city =  new String(ch, start, length);
					break;

				case 5: // PREIS
					// A price that is not a plain integer throws NumberFormatException out of the
					// parse and out of refreshContent.
					item.price = Integer.parseInt(new String(ch, start, length));
					break;

				case 6: // KAT
					item.stars = new String(ch, start, length);
					break;

				case 7: // TAGE
					item.duration = new String(ch, start, length);
					break;

				case 8: // LSTG
					item.description += new String(ch, start, length);
					break;
					
				case 9: // REF hotelRef
					item.hotelRef = new String(ch, start, length);
					break;
					
				case 10: // Region
					region = new String(ch, start, length);
					break;

				default:
					break;
				}

			}
		});
		} finally {
			is.close();
		}

		// bubble sort by price, ascending
		Boolean swapped = true;
		// Each pass moves a pricier row one slot to the right, and only a strict > swaps, so equal
		// prices keep feed order. Prices 300, 200, 100 become 200, 100, 300 after one pass and
		// 100, 200, 300 after the second; a third pass with no swaps ends the loop.
		while (swapped) {
			swapped = false;
			for (int i = 1; i < results.size(); i++) {
				Result pre = results.get(i - 1);
				Result current = results.get(i);
				if (pre.price > current.price) {
					// Result has no equals of its own, so remove takes out this exact object;
					// inserting it at i puts it just after current, which swaps the two.
					results.remove(pre);
					results.add(i, pre);
					swapped = true;
				}
			}
		}

	}

	public int getCount() {
		return results.size();
	}

	public Result getItem(int position) {
		return results.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Result result = results.get(position);
		// The holder is cached on the Result rather than on convertView, so each row inflates its
		// layout once and then always returns that same view; a passed convertView is not reused.
		ViewHolder holder = result.holder;

		if (holder == null) {
			convertView = mInflater.inflate(R.layout.listinglistview, null);

			holder = new ViewHolder();

			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.txtHotelname = (TextView) convertView
					.findViewById(R.id.txtHotelname);
			holder.txtCity = (TextView) convertView.findViewById(R.id.txtCity);
			holder.txtDuration = (TextView) convertView
					.findViewById(R.id.txtDuration);

			holder.txtDescription = (TextView) convertView
					.findViewById(R.id.txtDescription);

			holder.imageStar[0] = (ImageView) convertView.findViewById(R.id.imageStar1);
			holder.imageStar[1] = (ImageView) convertView.findViewById(R.id.imageStar2);
			holder.imageStar[2] = (ImageView) convertView.findViewById(R.id.imageStar3);
			holder.imageStar[3] = (ImageView) convertView.findViewById(R.id.imageStar4);
			holder.imageStar[4] = (ImageView) convertView.findViewById(R.id.imageStar5);

			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);

			holder.convertView = convertView;
		}
			
		if (result.image == null) {
			// The tag ties the ImageView to this row so the finished download stores its bitmap on
			// the row. Until then the placeholder shows, and each getView before the download
			// finishes starts another one.
			holder.image.setTag(result);
			holder.image.setImageBitmap(bmpNone);

			new ImageFromUrlAsync(holder.image,
					result.imageUrl,
					new ImageFromUrlAsync.OnLoadComplete() {

						@Override
						public void onLoadComplete(ImageView view, Bitmap bitmap) {

							Result row = (Result)view.getTag();
							row.image = bitmap;

						}
					});

	
		} else
			holder.image.setImageBitmap(result.image);

		holder.txtHotelname.setText(result.hotelname);
		holder.txtCity.setText(result.city);
		holder.txtDescription.setText(result.description);
		holder.txtDuration.setText(mContext.getString(R.string.days) + ": " + result.duration);
		holder.txtPrice.setText(mContext.getString(R.string.price) + ": " +  Integer.toString(result.price) + ",- \u20ac");
		
		if("-".equals(result.stars))
			result.stars = "0";
		
		try{
			int stars = Integer.parseInt(result.stars);
			// "-" was mapped to 0 above. Values outside 0 to 5 and text that is not a number hide
			// all five stars through the catch; "3" shows the first three stars and hides the last
			// two.
			if(stars < 0 || stars > 5)
				throw new Exception();
			
			for(int i = 0; i < stars; i++)
				holder.imageStar[i].setVisibility(View.VISIBLE);
			
			for(int i = stars; i < 5; i++)
				holder.imageStar[i].setVisibility(View.GONE);
			
		}catch(Exception e){
			for(int i = 0; i < 5; i++)
				holder.imageStar[i].setVisibility(View.GONE);
		}
		

		return holder.convertView;
	}
	
}
