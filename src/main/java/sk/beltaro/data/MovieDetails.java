/*
 * Extracts movie name, time, hall, row and seat from ticket-detail markup. An XML pull parser
 * walks forward through a fixed sequence of landmarks: the h2 heading, the next td, then the td
 * cells with classes fdSala, fdRad and fdSedadlo. Each value is read with readText and checked
 * with require, so any departure from the expected structure throws and the method returns null.
 */
package sk.beltaro.data;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MovieDetails implements Serializable {
    public final String movieName;
    public final String placeName;
    public final String seat;
    public final String row;
    public final String dateTime;

    private MovieDetails(String name, String time, String placeName, String row, String seat) {
        this.movieName = name;
        this.placeName = placeName;
        this.seat = seat;
        this.row = row;
        this.dateTime = time;
    }

    public static MovieDetails parseMovieFromXml(String xmlInfo) {
        // Same charset handling as the other parsers: bytes in the platform default charset, with
        // the encoding left to the parser.
        InputStream stream = new ByteArrayInputStream(xmlInfo.getBytes());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);

            // nextTag throws when it meets non-whitespace text, so any text between tags before a
            // landmark makes the whole parse return null.
            do {
                parser.nextTag();
            } while ("h2".equals(parser.getName()) != true);

            parser.require(XmlPullParser.START_TAG, null, "h2");
            String movieName = readText(parser);
            // readText leaves the parser on the closing tag, which require confirms. An empty
            // <h2></h2> yields "" and still passes, because next lands directly on the end tag.
            parser.require(XmlPullParser.END_TAG, null, "h2");

            // Two tags are skipped unconditionally before the search for the time cell, and the
            // first td after that point is taken.
            for (int i = 0; i < 2 ; i++) {
                parser.nextTag();
            }

            do {
                parser.nextTag();
            } while ("td".equals(parser.getName()) != true);

            parser.require(XmlPullParser.START_TAG, null, "td");
            String time = readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "td");

            // The attribute searches ignore tag names, but the require that follows insists the
            // matched element is a td.
            do {
                parser.nextTag();
            } while ("fdSala".equals(parser.getAttributeValue(null, "class")) != true);

            parser.require(XmlPullParser.START_TAG, null, "td");
            String placeName = readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "td");

            do {
                parser.nextTag();
            } while ("fdRad".equals(parser.getAttributeValue(null, "class")) != true);

            parser.require(XmlPullParser.START_TAG, null, "td");
            String row = readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "td");

            do {
                parser.nextTag();
            } while ("fdSedadlo".equals(parser.getAttributeValue(null, "class")) != true);

            parser.require(XmlPullParser.START_TAG, null, "td");
            String seat = readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "td");

            // The constructor's argument order differs from the field order; time is stored in
            // dateTime.
            return new MovieDetails(movieName, time, placeName, row, seat);
        } catch (Exception e) {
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
     * Returns the text of the next event if it is text and then moves on to the following tag;
     * otherwise it returns an empty string.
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
