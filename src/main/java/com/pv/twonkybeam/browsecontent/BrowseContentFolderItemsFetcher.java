package com.pv.twonkybeam.browsecontent;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.List;

/**
 * Encapsulate a ContentListLoader loading the items from a given folder, and fetching all items.
 * The loader's results are passed on to a FetcherListener.
 */
public class BrowseContentFolderItemsFetcher {

    /**
     * Consumer of the fetched results
     */
    public interface FetcherListener {
        /**
         * Provides the result of the fetch operation.
         */
        public void onItemsFetched(List<ListItem> items);
        /**
         * Called instead of onItemsFetched when the loader reports an error.
         */
        public void onFetchError();
    }

    private static final String logTag = BrowseContentFolderItemsFetcher.class.getSimpleName();

    /**
     * Null when created through the protected constructor, so results from the loader are dropped.
     */
    private final FetcherListener listener;

    // Null when created through the protected constructor
    private ContentListLoader fetcher;
    private String folderName;
    private Enums.Bookmark bookmark;

    private final ContentListLoader.ResultListener fetcherCallback = new ContentListLoader.ResultListener() {

        @Override
        public void onResults(List<ListItem> _items) {
            deliverItems(_items);
        }

        @Override
        public void onError() {

            if (listener != null)
                listener.onFetchError();
        }

        private void deliverItems(final List<ListItem> items) {

            if (listener != null) {
                listener.onItemsFetched(items);
            }
        }
    };

    protected BrowseContentFolderItemsFetcher() {
        Logger.verbose(logTag, "BrowseContentFolderItemsFetcher");
        // fetcher stays null here, so startFetch() and stopFetch() do nothing.
        this.listener = null;
    }

    /**
     * Creates the loader for the given folder and starts fetching right away.
     */
    public BrowseContentFolderItemsFetcher(FetcherListener listener, String folderName, Enums.Bookmark bookmark) {

        Logger.verbose(logTag, "BrowseContentFolderItemsFetcher, folderName=" + folderName + ", bookmark=" + (bookmark == null ? "NULL" : bookmark.toString()));

        this.listener = listener;
        this.folderName = folderName;
        this.bookmark = bookmark;

        // The loader is created with both of its counts set to 20.
        fetcher = new ContentListLoader(this.folderName, this.bookmark, 20, 20);

        // Fetching starts inside the constructor, so the listener must be ready to receive results
        // before this constructor returns.
        startFetch();
    }

    /**
     * Finish the current fetcher operations as cleanly as possible, and stop any more requests going out.
     */
    public void stopFetch() {
        if (fetcher != null)
            fetcher.close();
    }

    private void startFetch() {

        if (fetcher != null) {

            fetcher.setResultListener(fetcherCallback);
            fetcher.execute();
        }
    }

}
