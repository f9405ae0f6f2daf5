package com.ernieyu.feedparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved Simple Feed Parser library: a parsed RSS 2.0 or Atom feed, its items
 * in document order.
 */
public class Feed {

    final List<Item> items = new ArrayList<Item>();

    public List<Item> getItemList() {
        return items;
    }
}
