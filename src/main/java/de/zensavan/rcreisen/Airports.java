/*
 * Loads airport entries from a raw resource as "key = name" lines, shows the names in a MyList
 * that allows at most three selections, and returns the chosen names and keys in the result
 * intent. loadList fills arrList and the parallel arrAirportsKey before the base onCreate runs.
 * init then wires the OK button and pre-checks the airports whose keys came in through the
 * launching intent.
 */
package de.zensavan.rcreisen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class Airports extends MyList {
	private String[] arrAirports;
	/**
	 * arrAirportsKey[i] is the key for arrList[i]; both arrays are cut to the same length at the
	 * end of loadList.
	 */
	private String[] arrAirportsKey;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// loadList sets arrList and list_layout before super.onCreate runs. init runs after it and
		// uses btNext and arrView.
		loadList();
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void loadList() {
		byte[] buffer;
		try{
			InputStream is = getResources().openRawResource(R.raw.airports);
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		}catch (IOException e){
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}

		String strList;
		//BOM?
		if(buffer.length>2 && buffer[0]==(byte)0xef && buffer[1]==(byte)0xbb && buffer[2]==(byte)0xbf)
		{
			strList = new String(buffer,3,buffer.length-3);
		}
		else
			strList = new String(buffer);		
		
		arrAirports = strList.split(newline);
		arrList = new String[arrAirports.length];
		arrAirportsKey = new String[arrAirports.length];
		int i = 0;
		String[] w;
		int count = 0;
		for(i=0; i < arrAirports.length;i++)
		{
			// A line "ABC = Some City" yields key "ABC" and shown name "Some City". Lines without
			// the separator are dropped, and count packs the kept entries to the front of both
			// arrays.
			w = arrAirports[i].split(" = ");
			if(w.length>=2)
			{
				arrList[count] = w[1];
				arrAirportsKey[count++] = w[0];
			}
			else 
				arrList[i] = "";
		}
		String[] t = new String[count];
		System.arraycopy(arrList, 0, t, 0, count);
		arrList = t;		
	
		t = new String[count];
		System.arraycopy(arrAirportsKey, 0, t, 0, count);
		arrAirportsKey = t;
		
		list_layout = android.R.layout.simple_list_item_1;
	}

	private void init() {
		max = 3;
    	btNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<Integer> sel = getSelected();
				if(sel.size()<=max)
				{
					Intent resultIntent = new Intent();
					resultIntent.putExtra("airports",sel.size());
					int x = 1;
					for(Integer i :sel)
					{
						// The extras are numbered from 1 in selection order, so "airportN" and
						// "airportKeyN" name the same entry.
						resultIntent.putExtra("airport"+Integer.toString(x++), arrList[i].trim());
					}
					x=1;
					for(Integer i :sel)
					{
						resultIntent.putExtra("airportKey"+Integer.toString(x++), arrAirportsKey[i].trim());
					}
						
						
					setResult(RESULT_OK, resultIntent);
					finish();
				}
				else
					Toast.makeText(getApplicationContext(), R.string.max3airports, Toast.LENGTH_SHORT).show();
			}
		});
    	btNext.setText("OK");
		
		//Vorauswahl
		Bundle bundle = getIntent().getExtras();
		int ap = bundle.getInt("airports", 0);
		if(ap == 0)
			return;
		String[] ports = new String[ap];
		int i;
		for(i=0; i<ap; i++)
		{
			ports[i] = bundle.getString("airportKey"+Integer.toString(i+1));
		}
		
		// Each incoming key checks only the first list entry with an equal key, because of the
		// break.
		for(int j = 0; j<ap;j++)
			for(i=0;i<arrList.length;i++)
			{
				if(arrAirportsKey[i].compareTo(ports[j])==0)
				{
					((CheckBox)arrView[i]).setChecked(true);
					break;
				}
			}
	}
}
