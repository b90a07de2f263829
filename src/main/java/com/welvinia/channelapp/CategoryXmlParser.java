/*
 * Turns the categories XML into Category objects with a pull parser. The root element must be
 * response. Each category child is read, and any other child is skipped along with its subtree. A
 * category is dropped if its title is in a hidden-titles resource array, and search categories are
 * dropped on TV devices. Inside a category, known child tags fill fields and unknown ones are
 * skipped; missing fields keep empty-string, false or zero defaults.
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryXmlParser {
    /**
     * A null namespace makes require check the tag name only, without checking a namespace.
     */
    private static final String ns = null;
    /**
     * Built from resources on first use, then shared by all parser instances.
     */
    private static Set<String> hiddenCategoryTitleSet;

    public List<Category> parse(InputStream inputStream) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(inputStream, null);
            // Moves to the first start tag, which require in readResponse then checks is response.
            parser.nextTag();
            return readResponse(parser);
        } finally {
            // The caller's stream is closed whether parsing succeeds or throws.
            inputStream.close();
        }
    }

    private static Set<String> getHiddenCategoryTitleSet() {
        if (hiddenCategoryTitleSet == null) {
            String[] categories = ChannelApplication.getContext().getResources().getStringArray(R.array.category_hidden_titles);
            hiddenCategoryTitleSet = new HashSet<>(Arrays.asList(categories));
        }
        return hiddenCategoryTitleSet;
    }

    // Parses content of <response> and extracts list of <category>s.
    private List<Category> readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Category> categories = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "response");
        // The loop stops at the end tag of response. This works because readCategory and skip each
        // consume their element completely.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("category")) {
                Category category = readCategory(parser);
                // The category is read in full before it is dropped, so the parser is left just
                // past its end tag.
                if (category.isSearch() && Util.isTV(ChannelApplication.getContext())) {
                    // Search function does not work in Android TV hide search from category list.
                    continue;
                }
                if (!getHiddenCategoryTitleSet().contains(category.getTitle())) {
                    categories.add(category);
                }
            } else {
                XmlUtil.skip(parser);
            }
        }

        return categories;
    }

    // Parses content of <category> and extracts properties.
    private Category readCategory(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "category");

        // The id comes from an attribute and is null if absent, while the text fields default to
        // empty strings.
        String id = parser.getAttributeValue(null, "id");
        String title = "";
        String subtitle = "";
        String description = "";
        String image = "";
        String hlsUrl = "";
        String hlsPreRoll = "";
        String webUrl = "";
        boolean search = false;
        boolean subcategories = false;
        boolean about = false;
        long scheduleId = 0;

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
            } else if (name.equals("hlsurl")) {
                hlsUrl = XmlUtil.readTextTag(parser);
            } else if (name.equals("hlspreroll")) {
                hlsPreRoll = XmlUtil.readTextTag(parser);
            } else if (name.equals("weburl")) {
                webUrl = XmlUtil.readTextTag(parser);
            } else if (name.equals("search")) {
                // Any text other than "0" counts as true, empty text included. For example, "1"
                // and "yes" both give true.
                search = !"0".equals(XmlUtil.readTextTag(parser));
            } else if (name.equals("subcategories")) {
                subcategories = !"0".equals(XmlUtil.readTextTag(parser));
            } else if (name.equals("about")) {
                about = !"0".equals(XmlUtil.readTextTag(parser));
            } else if (name.equals("liveplayout")) {
                try {
                    // Empty or non-numeric text makes parseLong throw. The catch handles it and
                    // the category counts as unscheduled.
                    scheduleId = Long.parseLong(XmlUtil.readTextTag(parser));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    // an unparsable schedule id resets it
                    scheduleId = 0;
                }
            } else {
                // Unknown child tags are skipped with their whole subtree, so a new field in the
                // feed does not break parsing.
                XmlUtil.skip(parser);
            }
        }

        return new Category(id, title, subtitle, description, image, hlsUrl, hlsPreRoll, webUrl, search, subcategories, about, scheduleId);
    }
}
