/*
 * A mutable holder that pairs a display title with the bookmarked item's JSON; the JSON is kept as
 * text and never parsed here.
 */
package com.pv.twonkybeam;

/**
 * A video bookmark: its title and the JSON text of the bookmarked item.
 */
public class BookmarkEntry2 {
    private String title;
    private String jsonString;

    public BookmarkEntry2(String title, String jsonString) {
        this.title = title;
        this.jsonString = jsonString;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }
}
