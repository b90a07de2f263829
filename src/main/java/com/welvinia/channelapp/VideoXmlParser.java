/*
 * Turns an XML video feed into a list of Video objects with a pull parser. parse sets up a parser
 * without namespace processing, moves to the root tag and hands off to readResponse. readResponse
 * requires a root named response, collects each video child through readVideo, and skips every
 * other element. readVideo reads the id attribute and the known child text elements into locals
 * that start empty, then builds one Video. parse closes the input stream whether parsing succeeds
 * or throws.
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoXmlParser {
    // We don't use namespaces
    private static final String ns = null;
    public List<Video> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves past the prolog and whitespace to the root start tag; if the root is
            // not named response, readResponse's require call throws XmlPullParserException.
            parser.nextTag();
            return readResponse(parser);
        } finally {
            in.close();
        }
    }

    private List<Video> readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Video> entries = new ArrayList<Video>();

        parser.require(XmlPullParser.START_TAG, ns, "response");
        // Each child is consumed fully, by readVideo or skip, leaving the parser on that child's
        // end tag; so the next END_TAG the loop meets is the one that closes response.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("video")) {
                entries.add(readVideo(parser));
            } else {
                XmlUtil.skip(parser);
            }
        }
        return entries;
    }

    private Video readVideo(XmlPullParser parser) throws XmlPullParserException, IOException {
        String id = "";
        String title = "";
        String subtitle = "";
        String description = "";
        String image = "";
        String url = "";
        String captions = "";
        String duration = "";
        String preRoll = "";
        // Videos are free to view unless marked as an in-channel upgrade
        boolean freeview = true;

        // require throws unless the parser is on a video start tag.
        parser.require(XmlPullParser.START_TAG, ns, "video");
        // id is null when the attribute is absent, unlike the other fields, which default to "".
        id = parser.getAttributeValue(null, "id");
        // A repeated child element overwrites the earlier value, so the last one wins; unknown
        // elements are skipped whole, including their children.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = XmlUtil.readTextTag(parser);
            } else if (name.equals("subtitle")) {
                subtitle = XmlUtil.readTextTag(parser);
            } else if (name.equals("description")) {
                description = XmlUtil.readTextTag(parser);
            } else if (name.equals("image")) {
                image = XmlUtil.readTextTag(parser);
            } else if (name.equals("url")) {
                url = XmlUtil.readTextTag(parser);
            } else if (name.equals("captions")) {
                captions = XmlUtil.readTextTag(parser);
            } else if (name.equals("duration")) {
                duration = XmlUtil.readTextTag(parser);
            } else if (name.equals("preroll")) {
                preRoll = XmlUtil.readTextTag(parser);
            } else if (name.equals("inchannelupgrade")) {
                String freeviewValue = XmlUtil.readTextTag(parser);
                // Only the exact text "0" keeps the video free, while "1", "" or any other text
                // marks it not free. A missing tag leaves the default of true.
                freeview = "0".equals(freeviewValue);
            } else {
                XmlUtil.skip(parser);
            }
        }

        return new Video(id, title, subtitle, description, image, url, captions, duration, preRoll, freeview);
    }
}
