/*
 * Turns the scheduled-shows markup into a list of ShowDetails by wrapping it in a single root
 * element and scanning it with an XML pull parser. Each show is located through a chain of
 * class-attribute landmarks, vline0, datum, hodina, sala, snimka, tvlastnosti and
 * vstupPocetDivakov, read in that order. The helpers either advance to an attribute value or read
 * one text node.
 */
package sk.beltaro.data;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShowDetails implements Serializable {
    public final String id;
    public final String name;
    public final String hall;
    public final String date;
    public final String timeStart;
    public final String timeEnd;

    private ShowDetails(String id, String name, String hall, String date, String timeStart, String timeEnd) {
        this.id = id;
        this.name = name;
        this.hall = hall;
        this.date = date;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    /**
     * Returns an empty list when the markup starts with the fixed heading checked here, and null
     * when parsing throws, so callers must handle both cases. Entries parsed before an exception
     * are discarded. html must not be null, because the prefix check runs outside the try.
     */
    public static List<ShowDetails> getListFromHtml(String html) {
        List<ShowDetails> list = new ArrayList<ShowDetails>();
        if(html.startsWith("<h2 style=\"padding:20px\">Na dnes"))
            return list;

        // The fragment may hold several sibling elements, and an XML parser accepts only one root,
        // so it is wrapped in html tags. The closing wrapper also marks the end of the list in the
        // scan below.
        InputStream stream = new ByteArrayInputStream(("<html>".concat(html).concat("</html>")).getBytes());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);

            parser.next();

            parser.require(XmlPullParser.START_TAG, null, "html");

            while(parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // Events other than start tags are skipped one at a time until a record can begin.
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    parser.next();
                    continue;
                }
                // The landmarks must appear in this order, and each search starts after the
                // previous match. A failed require throws, which ends the whole parse with null.
                moveParserToAttribute(parser, "class", "vline0");
                moveParserToAttribute(parser, "class", "datum");
                parser.require(XmlPullParser.START_TAG, null, "div");

                String date = readText(parser);

                parser.require(XmlPullParser.END_TAG, null, "div");

                moveParserToAttribute(parser, "class", "hodina");
                parser.require(XmlPullParser.START_TAG, null, "div");

                String timeStart = readText(parser);

                parser.require(XmlPullParser.END_TAG, null, "div");

                moveParserToAttribute(parser, "class", "sala");
                parser.require(XmlPullParser.START_TAG, null, "div");

                String hall = readText(parser);

                parser.require(XmlPullParser.END_TAG, null, "div");

                moveParserToAttribute(parser, "class", "snimka");
                // The show id is the p attribute of the snimka element, which must be an a tag
                // whose text is taken as the name.
                String id = parser.getAttributeValue(null, "p");

                parser.require(XmlPullParser.START_TAG, null, "a");

                String name = readText(parser);

                parser.require(XmlPullParser.END_TAG, null, "a");

                moveParserToAttribute(parser, "class", "tvlastnosti");
                parser.require(XmlPullParser.START_TAG, null, "ul");

                // Advances exactly 17 raw events from the ul start tag. Because next also counts
                // end tags and whitespace text, any change to the list markup or its formatting
                // shifts which event's text becomes timeEnd.
                for(int i = 0; i < 17; i++) {
                    parser.next();
                }

                String timeEnd = parser.getText();

                list.add(new ShowDetails(id, name, hall, date, timeStart, timeEnd));

                // After each record, the scan moves past the counter element. A start tag or end
                // of document hands control back to the outer loop, and reaching the closing html
                // wrapper returns the finished list.
                moveParserToAttribute(parser, "class", "vstupPocetDivakov");

                int event = parser.next();
                while(true) {
                    if(event == XmlPullParser.START_TAG || event == XmlPullParser.END_DOCUMENT)
                        break;
                    else if("html".equals(parser.getName()))
                        return list;
                    event = parser.next();
                }

            }
            return list;
        } catch (Exception e) {
            Log.e("eu.beltaro.mobile", "Error during parsing XML", e);
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Advances at least once and stops on the first event whose named attribute matches exactly,
     * regardless of tag name.
     * Reaching the end of the document without a match throws, which ends the parse with null.
     */
    private static void moveParserToAttribute(XmlPullParser parser, String attributeName, Object attributeValue) throws IOException, XmlPullParserException {
        do {
            if (parser.next() == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("no " + attributeName + "=" + attributeValue);
        } while (!attributeValue.equals(parser.getAttributeValue(null, attributeName)));
    }

    /**
     * Returns the text of the next event if it is text and then moves on to the following tag;
     * otherwise it returns an empty string and leaves the parser on that event.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
