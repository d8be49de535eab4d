/*
 * Downloads an XML document from a URL and turns it into a list of groups, each holding children,
 * by acting as its own SAX content handler. The constructor stores the URI and fetches at once;
 * getData clears the list and feeds the stream through the callbacks below. startElement picks
 * which field the next text fills, characters() stores it, and endElement turns each finished ZIEL
 * into a sorted group (type "R") or a child of the latest group. PAGE text steers the parse: some
 * values clear the list, others end it with a SAXException whose message names the signal.
 */
package de.zensavan.rcreisen;

import android.content.Context;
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

class RegionsXMLParses implements ContentHandler
{
	/**
	 * Which element's text characters() collects: 0 none, 1 NAME, 2 TYP, 3 REF, 4 PAGE; set in
	 * startElement and reset by every endElement.
	 */
	private Integer curentElement = 0;
	private List<MyTreeEAdapter.Group> groups = new ArrayList<MyTreeEAdapter.Group>();
	/**
	 * Group that non-"R" targets are attached to: the one created most recently.
	 */
	MyTreeEAdapter.Group curentGroup;
	private String name;
	private String ref;
	private String type;
	Context mContext;
	private URI uri;
		
    /**
     * Construction performs the whole download and parse, so it blocks the calling thread, and
     * network or parse errors reach the caller as exceptions.
     */
    public RegionsXMLParses(Context context,String xmlUrl) throws URISyntaxException, MalformedURLException, IOException, SAXException
    {
       	mContext = context;
       	uri = new URI(xmlUrl);
       	getData();
    }
    
    public void getData()  throws MalformedURLException, IOException, SAXException
    {
       	 // Cleared first so a repeated call replaces the list instead of appending to it.
       	 groups.clear();
      	
      	 URLConnection connection = uri.toURL().openConnection();
         connection.connect();
         InputStream is = connection.getInputStream();
         
         // The finally block closes the stream even when a handler callback throws to signal a
         // page type.
         try {
             Xml.parse(is, Xml.Encoding.UTF_8, this);
         } finally {
             is.close();
         }
    }
    
    public List<MyTreeEAdapter.Group> getGroups()
    {
    	return groups;
    }
    
    public void startPrefixMapping(String prefix, String uri)  throws SAXException
	{
				
	}
    
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
    	// Each ZIEL starts with empty fields so values from the previous target cannot carry over.
    	if(localName.equalsIgnoreCase("ZIEL")) {
    		name = "";
       		ref = "";
       		type = "";
    	}
    	else if(localName.equalsIgnoreCase("NAME"))
    		curentElement = 1;
    	else if(localName.equalsIgnoreCase("TYP")) 
    		curentElement = 2;
    	else if(localName.equalsIgnoreCase("REF")) 
    		curentElement = 3;
    	else if(localName.equalsIgnoreCase("PAGE")) 
    		curentElement = 4;
    	else
    		curentElement = 0;
    }
    
    public void startDocument() throws SAXException {
		
	}

    public void skippedEntity(java.lang.String name) throws SAXException {
		
	}

    public void setDocumentLocator(Locator locator) {
		
	}

    public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException {
 	}

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
 	}

    public void endPrefixMapping(java.lang.String prefix) throws SAXException {
 	}

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
    	// Reset so text between elements, such as whitespace, is not added to the fields.
    	curentElement = 0;
    	
    	if(localName.equalsIgnoreCase("ZIEL"))
    	{
    		if(type.equalsIgnoreCase("R"))
    		{
    			MyTreeEAdapter.Group t = new MyTreeEAdapter.Group(name);
    			t.tag = ref;
    			// insert sorted by name, case-insensitive
    			int i;
    			// Stops at the first group whose name is not smaller. With groups "Alpen", "Tirol"
    			// and new "bayern", "Tirol" compares >= 0 at i = 1, so it goes between them; an
    			// equal name goes before the existing one.
    			for(i=0; i<groups.size(); i++)
    				if(groups.get(i).text.compareToIgnoreCase(t.text)>=0)
    					break;
    			groups.add(i, t);
    			curentGroup = t;
    		}
    		else 
    		{
    			// A non-"R" target before any "R" target has no group to join, so the parse aborts
    			// with the localized error.
    			if(curentGroup == null) 
    				throw new SAXException(this.mContext.getString(R.string.xmlerror));
    			
    			MyTreeEAdapter.Child t = new MyTreeEAdapter.Child(name);
    			t.tag = ref;
    			
    			curentGroup.children.add(t);
    		}
    	}
    }

    public void endDocument() throws SAXException {
 	}

    public void characters(char[] ch, int start, int length) throws SAXException 
    {
    	String page;
    	switch(curentElement)
    	{
    	case 1: 
    		// Name text is appended because SAX may split one text node over several calls; type
    		// and ref keep only the latest chunk.
    		name+=new String(ch, start, length);
    		break;
    	case 2:
    		type = new String(ch, start, length);
    		break;
    	case 3:
    		ref = new String(ch, start, length);
    		break;
    	case 4:
    		// "nohit" empties the groups and parsing continues; "regionen" is accepted as is;
    		// "angebote" and "hotel" stop the parse with that word as the message for callers to
    		// branch on; any other value aborts with the filter error.
    		page = new String(ch, start, length);
    		if(page.equalsIgnoreCase("nohit"))
    			groups.clear();
    		else if(page.equalsIgnoreCase("angebote"))
    			throw new SAXException("angebote");
    		else if(page.equalsIgnoreCase("hotel"))
       			throw new SAXException("hotel");
    		else if(page.equalsIgnoreCase("regionen"));
    		else throw new SAXException(this.mContext.getString(R.string.filtererror));
    	}
    }
}
