/*
 * Parses the server's entrance-check markup with an XML pull parser into a status, a message and a
 * ticket id. The first element decides the shape: a div is an error block, while an input carries
 * the ticket id and is followed by an element whose class sets the status. The helpers move
 * forward by attribute value and read single text nodes. Any parse failure, or a first event that
 * is neither tag, yields null.
 */
package sk.beltaro.data;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EntranceDetails {
    public enum Status {
        ErrorWrongFormat,
        ErrorOldShow,
        Warning,
        Ok,
    }

    public final Status status;
    public final String message;
    public final String ticketId;

    private EntranceDetails(Status status, String message, String ticketId) {
        this.status = status;
        this.message = message;
        this.ticketId = ticketId;
    }

    /**
     * getBytes uses the platform charset and setInput gets no encoding, so the parser detects it.
     * The very first event must be the div or input tag, because leading text would give a null
     * name and fall through to null.
     */
    public static EntranceDetails parseFromHtml(String html) {
        InputStream stream = new ByteArrayInputStream(html.getBytes());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);

            parser.next();
            String ticketId;
            String statusClass;
            if ("div".equals(parser.getName())) {
                // Skips to the element with class siError and reads its text as the message; the
                // ticket id is empty for this status.
                moveParserToAttribute(parser, "class", "siError");
                parser.next();

                return new EntranceDetails(Status.ErrorWrongFormat, readText(parser), "");
            }

            if ("input".equals(parser.getName())) {
                ticketId = parser.getAttributeValue(null, "value");

                parser.nextTag();
                parser.next();
                // The class attribute read two parser steps after the input selects the status:
                // green gives Ok, purple gives Warning, and any other value or none gives
                // ErrorOldShow.
                statusClass = parser.getAttributeValue(null, "class");

                moveParserToAttribute(parser, "id", "smileyInfo");


                parser.next();
                String message = readText(parser);

                EntranceDetails.Status status = Status.ErrorOldShow;
                if ("green".equals(statusClass)) {
                    status = Status.Ok;
                } else if ("purple".equals(statusClass)) {
                    status = Status.Warning;
                }

                return new EntranceDetails(status, message, ticketId);
            }

        } catch (Exception e) {
            Log.e("eu.beltaro.mobile", "Error during parsing XML", e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the text when the next event is text and then moves on to the following tag.
     * Otherwise it returns an empty string and leaves the parser on that non-text event.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * Always advances at least once and stops at the first event whose named attribute equals the
     * value, whatever the tag. The comparison uses equals, so the match must be exact.
     * Reaching the end of the document without a match throws, which ends the parse with null.
     */
    private static void moveParserToAttribute(XmlPullParser parser, String attributeName, Object attributeValue) throws IOException, XmlPullParserException {
        do {
            if (parser.next() == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("no " + attributeName + "=" + attributeValue);
        } while (!attributeValue.equals(parser.getAttributeValue(null, attributeName)));
    }
}
