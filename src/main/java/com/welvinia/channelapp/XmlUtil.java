package com.welvinia.channelapp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser helpers shared by the feed parsers.
 */
class XmlUtil {
    /**
     * Reads the text of the element the parser is on and leaves it on that element's end tag. An
     * empty element gives "".
     */
    static String readTextTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        parser.require(XmlPullParser.START_TAG, null, name);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
    }

    /**
     * Skips the element the parser is on, with everything nested in it.
     */
    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
