package com.ernieyu.feedparser;

import java.util.Date;

/**
 * Stand-in for the unserved Simple Feed Parser library: one entry of a feed, an RSS item or an
 * Atom entry, as read by FeedParser. A value the entry lacks is null, but for the description,
 * which is then empty.
 */
public class Item {

    String title;
    String link;
    String description;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    /** The RSS description, or the Atom summary (its content when there is no summary). */
    public String getDescription() {
        return description == null ? "" : description;
    }

    /** The RSS pubDate, or the Atom published date (updated when there is none). */
    public Date getPubDate() {
        return pubDate;
    }
}
