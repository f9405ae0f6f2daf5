package com.zenmebex.android.data.configuration;

/**
 * The author of a post, photo or comment. The link is the author's profile path, such as
 * "attendees/12".
 */
public class Author {
    String name;
    String link;
    Image photo;

    public Author(String name, String link, Image photo) {
        this.name = name;
        this.link = link;
        this.photo = photo;
    }

    public String getName() { return name; }
    public String getLink() { return link; }
    public Image getPhoto() { return photo; }
}
