package com.ernieyu.feedparser;

/**
 * Stand-in for the unserved Simple Feed Parser library: hands out FeedParsers.
 */
public class FeedParserFactory {

    public static FeedParser newParser() {
        return new FeedParser();
    }
}
