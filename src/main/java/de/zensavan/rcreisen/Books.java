/*
 * Shows one travel offer for booking and collects the applicant, extra passengers, insurance,
 * rental car and payment choices, then hands a fully built request URL to the Booking activity.
 * onCreate calls init to wire the views and read the intent extras, then a worker thread (run)
 * parses the offer from xmlURL and posts the result back to the UI thread. That posted code either
 * shows the already-booked alert or calls load, which fills the views and attaches the button
 * handlers. On Next, checkFields copies the input into fields, and booking rebuilds xmlURL through
 * buildUrl and appends every value with addQueryParameter, so xmlURL serves first as the fetch
 * address and then as the submit address. Payment details arrive from the Payment activity through
 * onActivityResult and must be present before checkFields passes.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * run executes on a worker thread started in onCreate; it touches no view directly and reaches the
 * UI only through handler.post.
 */
public class Books extends Activity implements Runnable {


	// View:
	private Handler handler = new Handler();
	/**
	 * Both the OK button and cancelling finish the activity with result code 4 and an "ignore"
	 * extra holding bookRef, so the caller gets the same answer either way.
	 */
	private AlertDialog alertAlreadyBooked;
	private ProgressDialog dialog;
	private Button btPayment;
	private Button btNext;
	private ImageView [] imageStar;
	private CheckBox chkGeneralTerms, chkInsuranceTerms, chkCarRentTerms;
	private RadioButton rbMr;
	private Spinner spInsurance, spCar;
	private LinearLayout layoutCar, layoutInsurance, layoutPassengers;
	private TextView lblGeneralTerms, lblInsuranceTerms, lblCarRentTerms, txtOtherPassengersInfo;
	private EditText txtApplicantName, txtApplicantLastName, txtAddress, txtZip, txtCity;
	private EditText txtPhone, txtMobilePhone, txtFax, txtEmail, txtNotes, txtCoupon;
	private TextView txtHotelname, txtLocation, txtDestination, txtAirport, txtRoom, txtOperator, txtDate, txtAccomodation, txtFlightInfo, txtTotalPrice;
	private View termInsurence, termCarRent;
	
	/**
	 * One input row for a traveller beyond the applicant. name, lastname and mr hold the values
	 * checkFields copies out of the row, and booking reads them from there.
	 */
	public static class PassengerHolder {
		public PassengerHolder(Integer index) {
			// Relies on the static inflater being non-null; init assigns it just before creating
			// the holders and clears it right after.
			view = inflater.inflate(R.layout.passengerinfo, null);
			rbMr = (RadioButton) view.findViewById(R.id.rbMr);
			txtName = (EditText) view.findViewById(R.id.txtName);
			txtLastName = (EditText) view.findViewById(R.id.txtLastName);
		}
		private View view;
		private RadioButton rbMr;
		private EditText txtName, txtLastName;
		public String name = "";
		public String lastname = "";
		public Boolean mr = true;
		public View getView() { return view; }
	}
	/**
	 * Sized in init from the traveller count; its length decides how many of the P1 to P5
	 * parameter groups booking fills.
	 */
	private PassengerHolder [] passenger;


	// Data:
	private Bundle paymentData;
	/**
	 * Holds the offer URL from the extras until buildUrl replaces it with the submit URL, which
	 * booking then extends.
	 */
	private String xmlURL;
	private BooksXMLParses.Book book;
	private ArrayList<String> arrCars;
	private Bundle bundle;
	private String bookRef;
	/**
	 * Set by load; booking reads the spinner positions only when these are true.
	 */
	private boolean insurances, carAvailable;

	// User input:
	private int insurance, rentalcar, payment;
	private String applicantName  ="",
				   applicantLastName="",
				   address="",
				   zip="",
				   city="",
				   phone="",
				   mobilePhone="",
				   fax="",
				   email="",
				   notes="";
	private boolean mr;
	/**
	 * init sets these to empty strings, so booking can add them and call length on them even when
	 * no card or bank data was entered.
	 */
	private String paymentAccNo, paymentBankCode, paymentBankName, paymentCC, paymentExpires;
	
	
	// Param:
	private int adultsCount;
	private int kidsCount;
	protected int totalPrice;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mr = true;
		setContentView(R.layout.books);
		init();

        // The dialog stays up until run posts back, which dismisses it on success and on failure.
        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.loading);
  	    dialog.setMessage(getString(R.string.pleasewait));
  	    dialog.show();

  	    
		// Parsing happens off the UI thread; everything that needs the parsed book waits for the
		// Runnable posted from run.
		new Thread(this).start();
	}
	
	private void init() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.sorry).setMessage(R.string.itsbooked).setCancelable(true);
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent data = new Intent();
			    data.putExtra("ignore", bookRef);
			    setResult(4, data);
				finish();
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Intent data = new Intent();
			    data.putExtra("ignore", bookRef);
			    setResult(4, data);
				finish();
			}
		});
        alertAlreadyBooked = b.create();


        // "adults" must hold a decimal integer string, or parseInt throws and onCreate fails;
        // "kids" defaults to 0 when absent.
        bundle = getIntent().getExtras();
        adultsCount = Integer.parseInt(bundle.getString("adults"));
        kidsCount = bundle.getInt("kids", 0);
        bookRef = bundle.getString("book");
        xmlURL = bundle.getString("xmlURL");

        txtHotelname = (TextView) findViewById(R.id.txtHotelname);
		txtLocation = (TextView) findViewById(R.id.txtLocation);
		txtDestination = (TextView) findViewById(R.id.txtDestination);
		txtAirport = (TextView) findViewById(R.id.txtAirport);
		txtRoom = (TextView) findViewById(R.id.txtRoom);
		txtOperator = (TextView) findViewById(R.id.txtOperator);
		txtDate = (TextView) findViewById(R.id.txtDate);
		txtAccomodation = (TextView) findViewById(R.id.txtAccomodation);
		txtFlightInfo = (TextView) findViewById(R.id.txtFlightInfo);
		txtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
        imageStar = new ImageView[5];
		imageStar[0] = (ImageView) findViewById(R.id.imageStar1);
		imageStar[1] = (ImageView) findViewById(R.id.imageStar2);
		imageStar[2] = (ImageView) findViewById(R.id.imageStar3);
		imageStar[3] = (ImageView) findViewById(R.id.imageStar4);
		imageStar[4] = (ImageView) findViewById(R.id.imageStar5);
		
		rbMr = (RadioButton) findViewById(R.id.rbMr);
		
		txtOtherPassengersInfo = (TextView) findViewById(R.id.txtOtherPassengerInfo);
		txtApplicantName = (EditText) findViewById(R.id.txtName);
		txtApplicantLastName = (EditText) findViewById(R.id.txtLastName);
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		txtZip = (EditText) findViewById(R.id.txtZIP);
		txtCity = (EditText) findViewById(R.id.txtCity);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtMobilePhone = (EditText) findViewById(R.id.txtMobilePhone);
		txtFax = (EditText) findViewById(R.id.txtFax);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtNotes = (EditText) findViewById(R.id.txtNotes);
		layoutPassengers = (LinearLayout) findViewById(R.id.layoutPassengers);
		
		// The applicant counts as one traveller, so only the others get a row: 2 adults and 1 kid
		// give 2 rows. The count is clamped at 0.
		int passengers = kidsCount + adultsCount - 1;
		if( passengers < 0 ) passengers = 0;
		passenger = new PassengerHolder[passengers];
        if( passengers > 0 )
		{
			txtOtherPassengersInfo.setVisibility(View.VISIBLE);
			// The inflater is set only for this loop, because the PassengerHolder constructor
			// reads it.
			inflater = LayoutInflater.from(this);
            for( int i=0; i<passengers; i++ )
			{
				passenger[i] = new PassengerHolder(i);				
				layoutPassengers.addView(passenger[i].getView());
			}	
			inflater = null;
		}

        spInsurance = (Spinner) findViewById(R.id.spInsurance);
        layoutInsurance = (LinearLayout) findViewById(R.id.layoutInsurance);
        spCar = (Spinner) findViewById(R.id.spCar);
		layoutCar = (LinearLayout) findViewById(R.id.layoutCar);
		btPayment = (Button) findViewById(R.id.btPayment);
		
		chkGeneralTerms = (CheckBox) findViewById(R.id.chkGeneral);
		lblGeneralTerms = (TextView) findViewById(R.id.lblGeneralTerms);
		chkInsuranceTerms = (CheckBox) findViewById(R.id.chkInsur);
		lblInsuranceTerms = (TextView) findViewById(R.id.lblInsurenceTerms);
		termInsurence = findViewById(R.id.termsInsur);
		chkCarRentTerms = (CheckBox) findViewById(R.id.chkCarRent);
		lblCarRentTerms = (TextView) findViewById(R.id.lblCarRentTerms);
		termCarRent = findViewById(R.id.termsCarRent);
		

        // Any choice other than position 0 shows the insurance terms row and unticks its box, so
        // each new choice must be confirmed again; checkFields demands the tick only while the row
        // is visible.
        spInsurance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				termInsurence.setVisibility((pos == 0)? View.GONE: View.VISIBLE);
				chkInsuranceTerms.setChecked(false);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        // Same rule as for insurance: choosing a car shows the rental terms row and clears its
        // tick.
        spCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				termCarRent.setVisibility((pos == 0)? View.GONE: View.VISIBLE);
				chkCarRentTerms.setChecked(false);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Each terms label opens its bundled PDF through openPdf.
		lblGeneralTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPdf(R.raw.general);
			}
		});
		
		lblInsuranceTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPdf(R.raw.insurance);
			}
		});

		lblCarRentTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPdf(R.raw.rental);
			}
		});
		
		txtCoupon = (EditText) findViewById(R.id.txtCoupon);
		btNext = (Button) findViewById(R.id.btNext);
		// Returning false lets the click go through after the text turns green; the click handler
		// set in load restores the colour.
		btNext.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				btNext.setTextColor(Color.GREEN);
				return false;
			}
		});
		
		paymentAccNo = "";
		paymentBankCode = "";
		paymentBankName = "";
		paymentCC = "";
		paymentExpires = "";
	}
	
	@Override
	public void run() {
		
		try{
			// Parsing and download happen inside the BooksXMLParses constructor, so any failure
			// there lands in the catch below.
			Log.i("Travel", "url: " + xmlURL);
			BooksXMLParses bookXMLParse = new BooksXMLParses(this, xmlURL);
			book = bookXMLParse.getBook();
	        
	        handler.post(new Runnable() {
				public void run() {
					 dialog.dismiss();
					 // An offer with an empty hotel name, price or city is treated as already
					 // booked.
					 if( book.hotelname.length()==0 || book.totalPrice.length()==0 || book.city.length()==0 )
						 alertAlreadyBooked.show();
					 else load();
				}
	        });

		} catch( final Exception e ) {
			 // A failed load is no sign that the offer is booked: show the error and go back.
			 handler.post(new Runnable() {
 				public void run() {
 					 dialog.dismiss();
 					 Toast.makeText(Books.this, e.getMessage(), Toast.LENGTH_SHORT).show();
 					 finish();
 				}
			 });
		}
	}
	
	/**
	 * Runs on the UI thread once the offer is parsed, and also sets the payment and next button
	 * handlers, so neither button reacts before the data is in.
	 */
	private void load() {
		txtHotelname.setText(book.hotelname);
		txtLocation.setText(book.city);
		txtDestination.setText(book.destination);
		txtAirport.setText(book.airport);
		txtRoom.setText(book.room);
		txtOperator.setText(book.operator);
		txtAccomodation.setText(book.accomodation);
		txtFlightInfo.setText(book.flightInfo);
		txtTotalPrice.setText(book.totalPrice + ",- \u20ac");
		
		// book.date is expected as day.month.two-digit-year and book.duration as a day count:
		// "05.07.13" with 7 gives "05.07.2013 - 12.07.2013". Any parse failure leaves book.date
		// unchanged.
		try {
			int duration = Integer.parseInt(book.duration);
            String[] parts = book.date.split("\\.");
            if( parts.length<3 ) throw new Exception();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(parts[2])+2000, Integer.parseInt(parts[1])-1, Integer.parseInt(parts[0]));
            book.date = df.format(c.getTime());
            c.add(Calendar.DATE, duration);
            book.date +=  " - " + df.format(c.getTime());
		} catch( Exception e ) { }

		txtDate.setText(book.date);
		
		// A non-numeric category shows no stars; the first category stars are shown and the rest
		// hidden.
		int category = 0;
		try {
			category = Integer.parseInt(book.category);
		} catch(Exception e) {}
		for( int i=0; i<category; i++ )
			imageStar[i].setVisibility(View.VISIBLE);
		for( int i=category; i<5; i++ )
			imageStar[i].setVisibility(View.GONE);

		// The entries are "no", then the vsr price if present, then the vsp price if present;
		// booking maps spinner positions back to prices using exactly this order.
		if( book.vsr.length()==0 && book.vsp.length()==0 ) {
			layoutInsurance.setVisibility(View.GONE);
			insurances = false;
		} else {
			insurances = true;
			List<String> arrInsurance = new ArrayList<String>();
			arrInsurance.add(getString(R.string.no));
			if( book.vsr.length()>0 ) {
				// Keeps only the first run of digits, so "ab 49,90" becomes "49"; the shortened
				// value is also what booking sends.
				book.vsr = getNumber(book.vsr);
				arrInsurance.add(book.vsr + ",- \u20ac Reiserücktritt");
			}
			if( book.vsp.length()>0 ) {
				book.vsp = getNumber(book.vsp);
				arrInsurance.add(book.vsp + ",- \u20ac Rundum Sorglos Reiseschutz");
			}

	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrInsurance);
	        spInsurance.setAdapter(adapter);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		// Position 0 is "no", so spinner position i stands for book.cars.get(i-1), which booking
		// relies on.
		if( book.cars.size()==0 ) {
			layoutCar.setVisibility(View.GONE);
			carAvailable = false;
		} else {
			carAvailable = true;
			arrCars = new ArrayList<String>();
			arrCars.add(getString(R.string.no));
			for( BooksXMLParses.Car car: book.cars ) {
				String sPrice = getNumber(car.price);
				arrCars.add(sPrice + ",- \u20ac " + car.name);
			}

	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrCars);
	        spCar.setAdapter(adapter);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
        
        // Earlier payment answers are passed back in so the Payment screen can start from them,
        // along with the payment flags and card list of this offer.
        btPayment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Payment.class);
				if( paymentData!=null ) intent.putExtras(paymentData);
				
				intent.putExtra("CC", book.payment.CC);
				intent.putExtra("DI", book.payment.DI);
				intent.putExtra("LS", book.payment.LS);
				intent.putExtra("UW", book.payment.UW);
				intent.putExtra("cards", book.payment.cards);
				startActivityForResult(intent, 0);
			}
        });
        
        
        // Only when every check passes is the URL built and the Booking activity started with
        // request code 2; the text colour is reset either way.
        btNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( checkFields() ) {
					booking();
			
	                // hide error
					txtCoupon.setError(null);
	                
					
					// load next activity
					Intent intent = new Intent(getApplicationContext(), Booking.class);
					// The original extras travel on together with the payment bundle and the
					// submit URL that booking has just built.
					intent.putExtras(bundle);
					intent.putExtra("payment", paymentData);
					intent.putExtra("xmlURL", xmlURL);
					startActivityForResult(intent, 2);
				}
				btNext.setTextColor(Color.rgb(230, 230, 255));
			}
        });

        // Both terms rows start hidden until a spinner listener shows them for a position other
        // than 0.
        termCarRent.setVisibility(View.GONE);
        termInsurence.setVisibility(View.GONE);
	}
	
	/**
	 * Replaces xmlURL with the submit URL and appends the search and offer parameters; it needs
	 * book loaded and must run before booking appends its own parameters.
	 */
	private void buildUrl()
	{
		xmlURL = getString(R.string.submit_url);

		addQueryParameter("CFG", getString(R.string.CFG));
		addQueryParameter("XPWP", getString(R.string.XPWP));
		addQueryParameter("SF", "2");
		
		//Take parameter
		Bundle b = getIntent().getExtras();
		
		// Airport keys are joined with "x": keys A and C give "AxC". A missing first key with a
		// present second gives "xC".
		String rw = "";
		String s = b.getString("airportKey1");
		if( s!=null ) rw = s;
		s = b.getString("airportKey2");
		if( s!=null ) rw += "x" + s;
		s = b.getString("airportKey3");
		if( s!=null ) rw += "x" + s;
		addQueryParameter("RW", rw);
		
		
		// dateFrom is in epoch milliseconds and becomes whole days from now plus one: 3.5 days
		// ahead gives 3 + 1 = 4. Dates today or earlier send 0.
		long time = b.getLong("dateFrom", 0);
		if( time>0 ) {
		  	Date d = new Date();
		  	time -= d.getTime();
		  	time =  time / DateUtils.DAY_IN_MILLIS + 1L;
		  	if( time>0 )
		  		addQueryParameter("VON", Long.toString(time));
		  	else addQueryParameter("VON", "0");
		} else {
			addQueryParameter("VON", "0");
		}
		// Kept so BIS is sent only when it lies after VON; when dateFrom is absent this stays 0.
		long timeFirst = time;
		
		time = b.getLong("dateTo", 0);
		if( time>0 ) {
		  	Date d = new Date();
		  	time -= d.getTime();
		  	time =  time / DateUtils.DAY_IN_MILLIS + 1L;
		  	if( time>timeFirst )
		  		addQueryParameter("BIS", Long.toString(time));
		  	else addQueryParameter("BIS", "");
		} else {
			addQueryParameter("BIS", "");
		}
		
		// The label is matched by substring, in this order, to a day range: "2 Wochen" gives 14 to
		// 14. A label that matches none sends empty LMIN and LMAX.
		int min = 0, max = 0;
		String duration = b.getString("duration");
		if( duration!=null ) {
			if( duration.contains("1-4 Tage") ) {
				min = 1;
				max = 4;
			} else if( duration.contains("5-8 Tage") ) {
				min = 5;
				max = 8;
			} else if( duration.contains("1 Woche") ) {
				min = 7;
				max = 7;
			} else if( duration.contains("9-12 Tage") ) {
				min = 9;
				max = 12;
			} else if( duration.contains("13-15 Tage") ) {
				min = 13;
				max = 15;
			} else if( duration.contains("2 Wochen") ) {
				min = 14;
				max = 14;
			} else if( duration.contains("16-22 Tage") ) {
				min = 16;
				max = 22;
			} else if( duration.contains("3 Wochen") ) {
				min = 21;
				max = 21;
			} else if( duration.contains("> 22 Tage") ) {
				min = 22;
				max = 99;
			}
			if( min>0 )
				addQueryParameter("LMIN", Integer.toString(min));
			else addQueryParameter("LMIN", "");
			if( max>0 )
				addQueryParameter("LMAX", Integer.toString(max));
			else addQueryParameter("LMAX", "");
		}  else {
			addQueryParameter("LMIN", "");
			addQueryParameter("LMAX", "");
		}
		
		
		// A missing "adults" makes parseInt throw, so the catch sends an empty RA.
		int nAdult = 0;
		s = b.getString("adults");
		try {
			nAdult = Integer.parseInt(s);
			if( s!=null ) 
				addQueryParameter("RA", Integer.toString(nAdult));
			else addQueryParameter("RA", "");
		} catch(Exception e) {
			addQueryParameter("RA", "");	
		}

		// Only non-zero kid values are kept, in order, which closes gaps: kid1 = 0 and kid2 = 8
		// send KA1 = 8 with KA2 and KA3 empty.
		List<Integer> kids = new ArrayList<Integer>();
		int n = b.getInt("kid1", 0);
		if( n>0 ) kids.add(n);
		n = b.getInt("kid2", 0);
		if( n>0 ) kids.add(n);
		n = b.getInt("kid3", 0);
		if( n>0 ) kids.add(n);
		for( int i=0; i<3; i++ ) {
			if( i<kids.size() )
				addQueryParameter("KA" + Integer.toString(i+1), Integer.toString(kids.get(i)));
			else addQueryParameter("KA" + Integer.toString(i+1), "");
		}
		
		Integer hotelStars = b.getInt("stars", 0);
		if( hotelStars>0 )
			addQueryParameter("ST", Integer.toString(hotelStars));
		else addQueryParameter("ST", "");
	
		// "kost" and "room" hold "label = code" text, and only the part after " = " is sent: "X =
		// 5" sends "5".
		s = b.getString("kost");
		if( s!=null ) {
			String [] parts = s.split(" = ");
			if( parts.length>1 ) {
				addQueryParameter("VA", parts[1].trim());
			} else addQueryParameter("VA", "");
		} else addQueryParameter("VA", "");
		
		s = b.getString("room");
		if( s!=null ) {
			String [] parts = s.split(" = ");
			if( parts.length>1 ) {
				addQueryParameter("ZA", parts[1].trim());
			} else addQueryParameter("ZA", "");		
		} else addQueryParameter("ZA", "");		
		
		s = b.getString("hotelname");
		if( s!=null )
			addQueryParameter("HOTEL", s);
		else addQueryParameter("HOTEL", "");
		
		s = b.getString("maxprice");
		if( s!=null )
			addQueryParameter("PMAX", s);
		else addQueryParameter("PMAX", "");

		// Each ticked option adds its digit in this fixed order, so the value is a string of
		// digits with no separator.
		String value = "";
		if( b.getBoolean("directtobeach", false) ) value += "1";
		if( b.getBoolean("animation", false) ) value += "5";
		if( b.getBoolean("closetobeach", false) ) value += "2";
		if( b.getBoolean("club", false) ) value += "4";
		if( b.getBoolean("family", false) ) value += "3";
		if( b.getBoolean("sports", false) ) value += "6";
		if( b.getBoolean("wellness", false) ) value += "7";
		addQueryParameter("HA", value);
				
		s = b.getString("GroupRegion");
		if( s!=null )
			addQueryParameter("ZIEL", s);
		else addQueryParameter("ZIEL", "");

		s = b.getString("REC");
		if( s==null ) s = "";
		addQueryParameter("REC", s);
		
		// bookRef is read again from the extras, with null turned into an empty string before it
		// is sent.
		bookRef = b.getString("book");
		if( bookRef==null ) bookRef = "";
		addQueryParameter("BOOK", bookRef);

		// book.date here is the range load produced, split back into its start and end; without
		// the " - " part the end is sent empty.
		addQueryParameter("BookingHotel", book.hotelname);
		addQueryParameter("BookingCity", book.city);
		addQueryParameter("BookingDepartureAirport", book.airport);
		addQueryParameter("BookingDestinationAirport", book.destination);
		addQueryParameter("BookingCategory", book.category);
		addQueryParameter("BookingRoomType", book.room);
		addQueryParameter("BookingAccType", book.accomodation);
		addQueryParameter("BookingOrganizer", book.operator);
		String[] periods = book.date.split(" - ");
		addQueryParameter("BookingPeriodFrom", periods[0]);
		if(periods.length > 1)
        	addQueryParameter("BookingPeriodTo", periods[1]);
        else
        	addQueryParameter("BookingPeriodTo", "");
	}
	
	/**
	 * Every field is checked even after a failure, so all empty fields show an error at once. The
	 * values are copied into fields that booking reads later.
	 */
	private Boolean checkFields() {
		Boolean ok = true;
		String err = getString(R.string.fillthefield);
		
		if( rbMr.isChecked() ) mr = true; else mr = false;
		applicantName = txtApplicantName.getText().toString();
		if( applicantName.length()==0 ) {
			txtApplicantName.setError(err);
			ok = false;
		}
		applicantLastName = txtApplicantLastName.getText().toString();
		if( applicantLastName.length()==0 ) {
			txtApplicantLastName.setError(err);
			ok = false;
		}
		address = txtAddress.getText().toString();
		if( address.length()==0 ) {
			txtAddress.setError(err);
			ok = false;
		}
		zip = txtZip.getText().toString();
		if( zip.length()==0 ) {
			txtZip.setError(err);
			ok = false;
		}
		city = txtCity.getText().toString();
		if( city.length()==0 ) {
			txtCity.setError(err);
			ok = false;
		}
		phone = txtPhone.getText().toString();
		if( phone.length()==0 ) {
			txtPhone.setError(err);
			ok = false;
		}
		email = txtEmail.getText().toString();
		if( email.length()==0 ) {
			txtEmail.setError(err);
			ok = false;
		} else {
			// The address must have text, an "@", more text, a dot and lowercase letters at the
			// end, so an uppercase ending fails.
			Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
			Matcher m = p.matcher(email);
			if(!m.matches()) {
				txtEmail.setError("Ungültige E-Mail");
				ok = false;
			}
		}
		
		mobilePhone = txtMobilePhone.getText().toString();
		fax = txtFax.getText().toString();
		notes = txtNotes.getText().toString();
		
		for( PassengerHolder p: passenger ) {
			p.name = p.txtName.getText().toString();
			if( p.name.length()==0 ) {
				p.txtName.setError(err);
				ok = false;
			}
			p.lastname = p.txtLastName.getText().toString();
			if( p.lastname.length()==0 ) {
				p.txtLastName.setError(err);
				ok = false;
			}
			if( p.rbMr.isChecked() ) p.mr = true; else p.mr = false;
		}
		
		// Positions are saved here because booking maps them back to prices and cars.
		insurance = spInsurance.getSelectedItemPosition();
		rentalcar = spCar.getSelectedItemPosition();

		// Zero means no payment came back from the Payment activity yet.
		if( payment==0 ) {
			btPayment.setError(err);
			ok = false;
		} else btPayment.setError(null);

		if( !chkGeneralTerms.isChecked() ) { 
			chkGeneralTerms.setError(err);
			ok = false;
		} else chkGeneralTerms.setError(null);
		
		// The insurance and rental terms are required only while their rows are visible, which
		// means a non-zero spinner position.
		if(	termInsurence.getVisibility() == View.VISIBLE && !chkInsuranceTerms.isChecked() ) {
			chkInsuranceTerms.setError(err);
			ok = false;			
		} else chkInsuranceTerms.setError(null);
		
		if( termCarRent.getVisibility() == View.VISIBLE && !chkCarRentTerms.isChecked() ) {
			chkCarRentTerms.setError(err);
			ok = false;			
		} else chkCarRentTerms.setError(null);
		
		return ok;
	}
	
	/**
	 * Must follow a successful checkFields, since it reads the copied input fields and the saved
	 * spinner positions.
	 */
	private void booking() {
		buildUrl();

		addQueryParameter("SOURCE", "2");
		addQueryParameter("VGNR", book.ID);
		addQueryParameter("KBM", book.KBM);
		
		// The offset of one skips the "no" entry, matching the list built in load.
		if( carAvailable && rentalcar>0 ) addQueryParameter("MWTYP", book.cars.get(rentalcar-1).name);
		else addQueryParameter("MWTYP", "");
		
		addQueryParameter("GP", book.totalPrice);
		
		if( book.BOF.length()>0 ) addQueryParameter("BOF", book.BOF); else addQueryParameter("BOF", "");
		addQueryParameter("AGB", "1");
		addQueryParameter("R_NAME", applicantLastName);
		addQueryParameter("R_VNAME", applicantName);
		addQueryParameter("R_STRASSE", address);
		addQueryParameter("R_PLZ", zip);
		addQueryParameter("R_ORT", city);
		addQueryParameter("R_TEL1", phone);
		addQueryParameter("R_TEL2", mobilePhone);
		addQueryParameter("R_FAX", fax);
		addQueryParameter("R_EMAIL", email);
		addQueryParameter("BEM", notes);
		if( mr ) addQueryParameter("R_ANR", "H");
		else addQueryParameter("R_ANR", "D");
		
		// P1 to P5 are always sent, empty when there is no such passenger; passengers beyond the
		// fifth are not sent.
		int passengerCount = passenger.length;
		for( int i=1; i<=5; i++ ) {
			if( i>passengerCount ) {
				addQueryParameter(String.format("P%d_NAME", i), "");				
				addQueryParameter(String.format("P%d_VNAME", i), "");				
				addQueryParameter(String.format("P%d_ANR", i), "");
			} else {
				PassengerHolder p = passenger[i-1];
				addQueryParameter(String.format("P%d_NAME", i), p.lastname);				
				addQueryParameter(String.format("P%d_VNAME", i), p.name);				
				addQueryParameter(String.format("P%d_ANR", i), p.mr? "H": "D");
			}
		}
		
		// Position 1 is vsr when it exists, else vsp; position 2 exists only when both exist and
		// is always vsp.
		if( insurances && insurance>0 ) {
			if( insurance==1 ) {
				if( book.vsr.length()>0 )
					addQueryParameter("ERV", "ERV-RRV:" + book.vsr);	
				else addQueryParameter("ERV", "ERV-iSchutz:" + book.vsp);
			} else
				addQueryParameter("ERV", "ERV-iSchutz:" + book.vsp);
		} else addQueryParameter("ERV", "");

		
		// Payment codes map to PAYMODE in reverse, 1 to 4 and 4 to 1. Any other code returns
		// before the card and bank parameters are added.
		switch(payment) {
		case 1:
			addQueryParameter("PAYMODE", "4");
			break;
		case 2:
			addQueryParameter("PAYMODE", "3");
			break;
		case 3:
			addQueryParameter("PAYMODE", "2");
			break;
		case 4:
			addQueryParameter("PAYMODE", "1");
			break;
		default:
			return;
		}
		addQueryParameter("CCTYP", paymentCC);
		addQueryParameter("CCNR", paymentAccNo);
		// The first two characters go to CCMM and the rest to CCYY: "0926" gives "09" and "26".
		// Shorter values send both empty.
		if( paymentExpires.length()>=4 ) {
			addQueryParameter("CCMM", paymentExpires.substring(0, 2));
			addQueryParameter("CCYY", paymentExpires.substring(2));
		} else {
			addQueryParameter("CCMM", "");
			addQueryParameter("CCYY", "");
		}
		// paymentAccNo serves as both card number and account number, depending on which payment
		// type filled it.
		addQueryParameter("LSKTO", paymentAccNo);
		addQueryParameter("LSBLZ", paymentBankCode);
		addQueryParameter("LSBANK", paymentBankName);
		addQueryParameter("CustomerID", getString(R.string.CustomerID));	
		addQueryParameter("couponCode", txtCoupon.getText().toString());	
	}
	
	/**
	 * Adds "&" unless the URL ends with "?", so the first parameter after the base needs no
	 * separator. The one-argument URLEncoder.encode uses the platform default charset.
	 */
	private void addQueryParameter(String k, String val) 
	{
		if( !xmlURL.endsWith("?") ) xmlURL += "&";
		xmlURL += k + "=" + URLEncoder.encode(val);
	}
	

	/**
	 * RESULT_OK comes from the Payment screen and stores its choice. Code 4 carries a coupon
	 * message from Booking. Any other code of 2 or more is passed up to the caller, and this
	 * activity finishes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( resultCode == RESULT_OK ) {
			paymentData = data.getExtras();
			payment = data.getIntExtra("payment", 0);
			switch(payment) {
			case 1:
				btPayment.setText(R.string.wiretransfer);
				break;
			case 2:
				btPayment.setText(R.string.tourop);
				break;
			case 3:
				btPayment.setText(R.string.directdebit);
				// Only direct debit and credit card bring extra details; the other two types keep
				// whatever was stored before.
				paymentAccNo = data.getStringExtra("AccNo");
				paymentBankCode = data.getStringExtra("bankCode");
				paymentBankName = data.getStringExtra("bankName");
				break;
			case 4:
				btPayment.setText(R.string.creditcard);
				paymentCC = data.getStringExtra("cc");
				paymentAccNo = data.getStringExtra("AccNo");
				paymentExpires = data.getStringExtra("expires");
				break;
			default:
				// An unknown code counts as no payment, so checkFields keeps asking for one.
				payment = 0;
			}
		} else
		if( resultCode == 4 ) {
			// The coupon message is shown on the coupon field, and focus moves there so it can be
			// corrected.
			String msg = data.getStringExtra("msg");
			txtCoupon.requestFocus();
			txtCoupon.setError(msg);
		} else
		if( resultCode >= 2 ) {
			setResult(resultCode);
			finish();
		}
	}
	
	/**
	 * Shared by all instances and non-null only during the passenger loop in init.
	 */
	private static LayoutInflater inflater = null;
	
	// Returns the first run of digits in the string
	private String getNumber(String data) {
		// Skips leading non-digits, then cuts at the next non-digit: "ab12cd34" gives "12". A
		// string with no digits gives "".
		int i=0;
		while( data.length()>i && ((data.charAt(i)<'0') || (data.charAt(i)>'9')) ) i++;
		data = data.substring(i);
		for( i=0; data.length()>i && data.charAt(i)>='0' && data.charAt(i)<='9'; i++ ) ;
		return data.substring(0, i);
	}
	
	/**
	 * Copies the raw resource to an app file named after its entry, so R.raw.general becomes
	 * "general.pdf", then asks a PDF viewer to open it. No viewer shows a notice, and an I/O error
	 * shows its message.
	 */
	private void openPdf(int res) {
		try {
			String tmp = getResources().getResourceEntryName(res) + ".pdf";
			FileOutputStream out = openFileOutput(tmp, Context.MODE_WORLD_READABLE);
			InputStream in = getResources().openRawResource(res);
			int count;
			byte [] buf = new byte[1024];
			while( (count = in.read(buf)) != -1 )
				out.write(buf, 0, count);
			in.close();
			out.close();
			File file = getFileStreamPath(tmp);
			if( file==null || !file.exists() ) return;
			Uri path = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
			    startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.nopdfviewer, Toast.LENGTH_SHORT).show();
			}
			// The copy is only marked for deletion when the process exits, so the viewer can still
			// read it after startActivity returns.
			file.deleteOnExit();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
