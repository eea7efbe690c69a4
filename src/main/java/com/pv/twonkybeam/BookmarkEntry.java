package com.pv.twonkybeam;

/**
 * Maintains the title and url of a bookmark entry.
 */
public class BookmarkEntry {
    private String title;
    /**
     * There is no setter, so the url is fixed at construction; only the title can change.
     */
    private String url;

    /**
     * Constructs a BookmarkEntry with the title and url specified
     */
    public BookmarkEntry(String title, String url){
        this.title = title;
        this.url = url;
    }

    /**
     * Gets the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title
     */
    public void setTitle(String title){
       this.title= title;
    }

    /**
     * Gets the url
     */
    public String getUrl() {
        return url;
    }
}
