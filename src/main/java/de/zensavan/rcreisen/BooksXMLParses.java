/*
 * Downloads an XML booking offer from a URL and collects its element text and attributes into a
 * Book with cars and payment options, using SAX callbacks. The constructor fetches and parses
 * immediately. startElement picks a numeric code for the current element, characters appends text
 * to the matching Book field, endElement resets the code, and endDocument strips newlines from the
 * collected strings. Each getData call starts a fresh Book.
 */
package de.zensavan.rcreisen;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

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

class BooksXMLParses implements ContentHandler {

	public static class Payment{
		/**
		 * Each flag is true when the PAYMENT attribute of the same name contains "1".
		 */
		Boolean DI = false, CC = false, LS = false, UW = false;
		String[] cards = {};
	}
	
	public static class Car{
		String name = "";
		String price = "";
		String group = "";
		String ID1 = "";
		String ID2 = "";
		
	}

	public static class Book {
		String hotelname = "";
		String city = "";
		String destination = ""; //Ziel
		String airport = ""; //Abflug
		String category = "";
		String room = ""; //Lstg
		String operator = ""; //VANAME
		String date = ""; //Termin
		String accomodation = ""; //VT
		String duration = ""; //Dauer
		String flightInfo = ""; //Vinfo
		String priceInfo = ""; //Pinfo
		String vsr = "";
		String vsp = "";		
		List<Car> cars = new ArrayList<Car>();
		Payment payment = new Payment();
		String ID = "";
		String KBM = "";
		String BOF = "";
		String totalPrice ="";
	}

	/**
	 * Selects which Book field characters appends to: -1 before the first element, 0 for ignored
	 * text, and 1 to 19 for known elements. No element maps to 17.
	 */
	private Integer curentElement = 0;
	Context mContext;
	private URI uri;
	private Book book;

	public BooksXMLParses(Context context, String uri)
			throws URISyntaxException, MalformedURLException, IOException,
			SAXException {
		this.uri = new URI(uri);
		
		getData();

	}

	public void getData() throws MalformedURLException, IOException,
			SAXException {
		book = new Book();
		// -1 makes characters throw a SAXException if text arrives before the first start tag.
		curentElement = -1;
		URLConnection connection = uri.toURL().openConnection();
		connection.connect();

		InputStream is = connection.getInputStream();
		try {
			// Parsing runs synchronously on the calling thread, so the constructor's caller waits
			// on the network. The stream is closed even if parsing throws.
			Xml.parse(is, Xml.Encoding.UTF_8, this);
		} finally {
			is.close();
		}
	}

	/**
	 * Returns the Book from the last getData, which is complete once parsing has reached
	 * endDocument.
	 */
	public Book getBook() {
		return book;
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes att) {
		// Names are compared ignoring case. Any other element sets 0, so its text is dropped.
		if (localName.equalsIgnoreCase("HOTEL"))
			curentElement = 1;
		else if (localName.equalsIgnoreCase("ZIEL"))
			curentElement = 2;
		else if (localName.equalsIgnoreCase("VANAME"))
			curentElement = 3;
		else if (localName.equalsIgnoreCase("LSTG"))
			curentElement = 4;
		else if (localName.equalsIgnoreCase("ABFLUG"))
			curentElement = 5;
		else if (localName.equalsIgnoreCase("TERMIN"))
			curentElement = 6;
		else if (localName.equalsIgnoreCase("TAGE"))
			curentElement = 7;
		else if (localName.equalsIgnoreCase("VT"))
			curentElement = 8;
		else if (localName.equalsIgnoreCase("ORT"))
			curentElement = 9;
		else if (localName.equalsIgnoreCase("KAT"))
			curentElement = 10;
		else if (localName.equalsIgnoreCase("VINFO"))
			curentElement = 11;
		else if (localName.equalsIgnoreCase("PINFO"))
			curentElement = 12;
		else if (localName.equalsIgnoreCase("VSR"))
			curentElement = 13;
		else if (localName.equalsIgnoreCase("VSP"))
			curentElement = 14;
		else if (localName.equalsIgnoreCase("VGNR"))
			curentElement = 15;
		else if (localName.equalsIgnoreCase("KBM"))
			curentElement = 16;
		else if (localName.equalsIgnoreCase("BOF"))
			curentElement = 18;
		else if (localName.equalsIgnoreCase("GPREIS"))
			curentElement = 19;
		else if (localName.equalsIgnoreCase("CAR"))
		{
			Car car = new Car();
			// The SAX Attributes getValue gives null for an attribute the element lacks, and that
			// null is stored as is.
			car.name = att.getValue("NAME");
			car.price = att.getValue("PRICE");
			car.group = att.getValue("GROUP");
			car.ID1 = att.getValue("ID1");
			car.ID2 = att.getValue("ID2");
			book.cars.add(car);
			curentElement = 0;
		}
		else if (localName.equalsIgnoreCase("PAYMENT"))
		{
			// All five attributes are read on every PAYMENT element. A CARDS value "A/B" gives the
			// array {"A", "B"}.
			book.payment.CC = att.getValue("CC").contains("1");
			book.payment.DI = att.getValue("DI").contains("1");
			book.payment.LS = att.getValue("LS").contains("1");
			book.payment.UW = att.getValue("UW").contains("1");
			String cards = att.getValue("CARDS");
			book.payment.cards = cards.split("/");
			curentElement = 0;
		}
		else
			curentElement = 0;
	}

	public void startDocument() throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Resetting to 0 keeps whitespace between a closing tag and the next element out of the
		// previous field.
		curentElement = 0;
	}

	public void endDocument() throws SAXException {
		book.hotelname = trimEndLn(book.hotelname);
		book.airport = trimEndLn(book.airport);
		book.category = trimEndLn(book.category);
		book.city = trimEndLn(book.city);
		book.date = trimEndLn(book.date);
		book.destination = trimEndLn(book.destination);
		book.duration = trimEndLn(book.duration);
		book.flightInfo = trimEndLn(book.flightInfo);
		book.operator = trimEndLn(book.operator);
		book.priceInfo = trimEndLn(book.priceInfo);
		book.room = trimEndLn(book.room);
		book.vsr = trimEndLn(book.vsr);
		book.vsp = trimEndLn(book.vsp);
		book.ID = trimEndLn(book.ID);
		book.KBM = trimEndLn(book.KBM);
		book.BOF = trimEndLn(book.BOF);
		book.totalPrice = trimEndLn(book.totalPrice);
	}

	/**
	 * Removes only "\n" at both ends, then every "\r". So "\r\nAbc\r\n" loses its last "\n", keeps
	 * the leading "\r\n" because it starts with "\r", and ends up "\nAbc".
	 */
	private String trimEndLn(String text) {
		while(text.endsWith("\n"))
			text = text.substring(0, text.length()-1);
		while(text.startsWith("\n"))
			text = text.substring(1);
		return text.replace("\r", "");
	}

	public void characters(char[] ch, int start, int length) throws SAXException {

		// A parser may deliver one element's text in several calls, so each case appends rather
		// than assigns.
		switch (curentElement) {
		case -1:
			Log.i("travel_parser", book.hotelname);
			Log.i("travel_parser", book.destination);
			Log.i("travel_parser", book.city);
			// Logs three fields, then throws with the whole buffer ch rather than just the given
			// range.
			throw new SAXException(new String(ch));
		case 1:
			book.hotelname += new String(ch, start, length);
			break;
		case 2:
			book.destination += new String(ch, start, length);
			break;
		case 3:
			book.operator += new String(ch, start, length);
			break;
		case 4:
			book.room += new String(ch, start, length);
			break;
		case 5:
			book.airport += new String(ch, start, length);
			break;
		case 6:
			book.date += new String(ch, start, length);
			break;
		case 7:
			book.duration += new String(ch, start, length);
			break;
		case 8:
			book.accomodation += new String(ch, start, length);
			break;
		case 9:
			book.city += new String(ch, start, length);
			break;
		case 10:
			book.category += new String(ch, start, length);
			break;
		case 11:
			book.flightInfo += new String(ch, start, length);
			break;
		case 12:
			book.priceInfo += new String(ch, start, length);
			break;
		case 13:
			book.vsr += new String(ch, start, length);
			break;
		case 14:
			book.vsp += new String(ch, start, length);
			break;
		case 15:
			book.ID += new String(ch, start, length);
			break;
		case 16:
			book.KBM += new String(ch, start, length);
			break;
		case 18:
			book.BOF += new String(ch, start, length);
			break;
		case 19:
			book.totalPrice += new String(ch, start, length);
			break;		
		}
		
	}

}
