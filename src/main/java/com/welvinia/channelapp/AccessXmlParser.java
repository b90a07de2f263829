/*
 * Pull-parses an access answer into a boolean and closes the input stream in every case, whether
 * parsing returns or throws.
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the subscriber server's answer to hasAccess, <response><access>1</access></response>.
 * Only the exact text "1" grants access; any other text, or no access element, refuses it.
 */
public class AccessXmlParser {
    public boolean parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            // Throws if the first element is not response, so a malformed answer raises instead of
            // returning false.
            parser.require(XmlPullParser.START_TAG, null, "response");
            boolean access = false;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("access")) {
                    // With several access elements the last one decides; for example text "1" then
                    // "0" returns false.
                    access = "1".equals(XmlUtil.readTextTag(parser));
                } else {
                    // Other children are skipped whole, nested elements included.
                    XmlUtil.skip(parser);
                }
            }
            return access;
        } finally {
            in.close();
        }
    }
}
