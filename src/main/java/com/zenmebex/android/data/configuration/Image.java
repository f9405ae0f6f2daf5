package com.zenmebex.android.data.configuration;

/**
 * An image as served in configuration and resources: the image url and an optional link to open
 * when the image is tapped.
 */
public class Image {
    String url;
    String link;

    public String getUrl() { return url; }
    public String getLink() { return link; }
}
