/*
 * Holds one comment on a resource, with its author, full and short text, approval flag and
 * resource details. The constructor sets only id, author and text, leaving the other fields null
 * until they are filled elsewhere.
 */
package com.zenmebex.android.data.configuration;

public class Comment {
    Long id;
    String text;
    String short_text;
    Author author;
    Boolean approved;
    Long resource_id;
    String resource_type;
    String resource_title;
    String created_at;

    public Comment(Long id, Author author, String text) {
        this.id = id;
        this.author = author;
        this.text = text;
    }

    public Long getId() { return id; }
    /**
     * A null approved flag reads as not approved.
     */
    public Boolean isApproved() { return approved != null ? approved : false; }
    public Author getAuthor() { return author; }
    public String getShortText() { return short_text; }
    public String getText() { return text; }
    public Long getResourceId() { return resource_id; }
    public String getResourceType() { return resource_type; }
    public String getResourceTitle() { return resource_title; }
    public String getCreatedAt() { return created_at; }
}
