/*
 * A BasicFeature that adds a link string, returned unchanged by getLink.
 */
package com.zenmebex.android.data.configuration;

public class CustomLinkFeature extends BasicFeature {
    String link;

    public String getLink() { return link; }
}
