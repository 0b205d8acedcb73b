package stubs;

import android.util.Xml;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the native parser behind android.util.Xml.parse, which the Robolectric host lacks:
 * the two forms the app calls, parsed with the JDK's namespace-aware SAX parser.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            parse(new StringReader(xml), contentHandler);
        } catch (IOException e) {
            // An IOException becomes a SAXException in this stub, unlike Android, which throws an
            // AssertionError.
            throw new SAXException(e);
        }
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        final XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        // like the platform's parser, it leaves the caller's reader open
        reader.parse(new InputSource(new FilterReader(in) {
            @Override
            public void close() {
            }
        }));
    }
}
