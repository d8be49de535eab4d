/*
 * Routes android.util.Xml.parse, under Robolectric, to a namespace-aware JDK SAX parser that feeds
 * the app's ContentHandler.
 */
package de.zensavan.rcreisen;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The host's part: a device parses with its native Expat, which Robolectric does not have, so
 * Xml.parse runs on the JDK's SAX parser here, namespace-aware as on a device.
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			InputSource source = new InputSource(in);
			// Xml.Encoding names use underscores, such as UTF_8, while SAX expects charset names
			// such as UTF-8.
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// Only a parser that cannot be configured ends up here; wrapping it keeps the
			// signature of Xml.parse.
			throw new SAXException(e);
		}
	}
}
