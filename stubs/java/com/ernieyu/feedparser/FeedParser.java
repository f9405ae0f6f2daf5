package com.ernieyu.feedparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the unserved Simple Feed Parser library: reads an RSS 2.0 ("rss" root, "item"
 * elements) or Atom ("feed" root, "entry" elements) document with the platform's XmlPullParser
 * and collects each item's title, link, description and publication date.
 */
public class FeedParser {

    static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";

    // RFC 822 dates of RSS, with and without the day name, numeric or named zones.
    static final String[] RSS_DATE_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm z" };
    // RFC 3339 dates of Atom; fractions of a second are cut off before parsing.
    static final String[] ATOM_DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX" };

    public Feed parse(InputStream stream) throws FeedException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(stream, null);
            parser.nextTag();
            boolean atom;
            if ("rss".equals(parser.getName())) {
                atom = false;
            } else if ("feed".equals(parser.getName()) && ATOM_NAMESPACE.equals(parser.getNamespace())) {
                atom = true;
            } else {
                throw new FeedException("Not an RSS 2.0 or Atom feed: root element " + parser.getName());
            }

            Feed feed = new Feed();
            String itemName = atom ? "entry" : "item";
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && itemName.equals(parser.getName())
                        && (atom ? ATOM_NAMESPACE : "").equals(parser.getNamespace())) {
                    feed.items.add(atom ? readAtomEntry(parser) : readRssItem(parser));
                }
            }
            return feed;
        } catch (XmlPullParserException e) {
            throw new FeedException("Malformed feed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new FeedException("Feed could not be read: " + e.getMessage(), e);
        }
    }

    Item readRssItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        Item item = new Item();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                continue;
            }
            String name = parser.getName();
            if (!"".equals(parser.getNamespace())) {
                skip(parser);
            } else if ("title".equals(name)) {
                item.title = readText(parser);
            } else if ("link".equals(name)) {
                item.link = readText(parser);
            } else if ("description".equals(name)) {
                item.description = readText(parser);
            } else if ("pubDate".equals(name)) {
                item.pubDate = parseDate(readText(parser), RSS_DATE_PATTERNS);
            } else {
                skip(parser);
            }
        }
        return item;
    }

    Item readAtomEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        Item item = new Item();
        String content = null;
        Date updated = null;
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                continue;
            }
            String name = parser.getName();
            if (!ATOM_NAMESPACE.equals(parser.getNamespace())) {
                skip(parser);
            } else if ("title".equals(name)) {
                item.title = readText(parser);
            } else if ("link".equals(name)) {
                // The entry's own page is the link without rel or with rel="alternate".
                String rel = parser.getAttributeValue(null, "rel");
                if (item.link == null && (rel == null || "alternate".equals(rel))) {
                    item.link = parser.getAttributeValue(null, "href");
                }
                skip(parser);
            } else if ("summary".equals(name)) {
                item.description = readText(parser);
            } else if ("content".equals(name)) {
                content = readText(parser);
            } else if ("published".equals(name)) {
                item.pubDate = parseDate(readText(parser), ATOM_DATE_PATTERNS);
            } else if ("updated".equals(name)) {
                updated = parseDate(readText(parser), ATOM_DATE_PATTERNS);
            } else {
                skip(parser);
            }
        }
        if (item.description == null) {
            item.description = content;
        }
        if (item.pubDate == null) {
            item.pubDate = updated;
        }
        return item;
    }

    /** The text inside the current element, nested elements' text included; ends on its end tag. */
    String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            // Nested elements are passed over.
        }
    }

    /** Returns null when the text matches none of the patterns. */
    Date parseDate(String text, String[] patterns) {
        // Fractional seconds have any number of digits in RFC 3339; they are dropped.
        String value = text.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }
}
