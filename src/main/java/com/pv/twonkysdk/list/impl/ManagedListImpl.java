package com.pv.twonkysdk.list.impl;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cursor.MergedMetadataCursor;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.metadata.cursor.MetadataCursor.ThumbnailBinder;
import com.pv.nmcwrapper.NMCException;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListBookmark;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.utils.Logger;
import com.pv.utils.ObserverSet;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of the ManagedList interface. Allows the attachment of cursors and adapters to a list view.
 */
public class ManagedListImpl implements ManagedList {

    private static final String TAG = "ManagedListImpl";

    private AdapterView<? extends Adapter> listView;
    private BookmarkCursorAdapter cellAdapter;
    private MessageListAdapter dataAdapter;
    private MessageListAdapter errorAdapter;
    private MessageListAdapter emptyAdapter;
    private ThumbnailCursor browseCursor;
    private MergedMetadataCursor listCursor;
    private ThumbnailCursor beforeCursor;
    private ThumbnailCursor afterCursor;
    private ListItem selectedItem;
    private Enums.ObjectType objectType;
    private ListLayout cellInfo;
    private ListSection dataSource;
    private ListSection errorSource;
    private ListSection emptySource;
    private ListState state = ListState.UNINITIALIZED;
    private boolean ownsCursor;
    ThumbnailCursor.Listener cursorListener;

    // Observers
    private ObserverSet<ManagedListListener> listeners =
        new ObserverSet<ManagedListListener>(ManagedListListener.class);

    // Column span
    private boolean singleColumn = false;
    private int savedColumnCount = -1;

    /**
     * Creates a managed list for the given list view.
     * 
     * @param list existing list view to manage
     * @param cellInfo cell layout information
     */
    public ManagedListImpl(AdapterView<? extends Adapter> list, ListLayout cellInfo, ListSection dataSource,
                           ListSection errorSource, ListSection emptySource) {
        if (list == null)
            throw new NullPointerException("list is null");
        if (cellInfo == null)
            throw new NullPointerException("cellInfo is null");
        this.listView = list;
        this.cellInfo = cellInfo;
        this.dataSource = dataSource;
        this.errorSource = errorSource;
        this.emptySource = emptySource;
    }

    /**
     * The object type is stored even when the null-cursor check below throws.
     */
    public void open(ThumbnailCursor cursor, boolean ownCursor, Enums.ObjectType objectType) {
        this.objectType = objectType;
        if (cursor == null)
            throw new NullPointerException("Browse cursor can't be null.");
        // open() itself never moves the state out of UNINITIALIZED. This check only catches a
        // second open() after load(), selectAll() or an error has changed the state.
        if (isInitialized())
            throw new IllegalStateException("Init called more than once.");
        this.ownsCursor = ownCursor;
        try {
            saveColumnCount();
            // Initialize cursors
            this.browseCursor = cursor;
            this.cursorListener = new ThumbnailCursor.Listener() {
                @Override
                public void onChanged(ThumbnailCursor cursor) {
                    // Content created at some point. Determine ready or empty
                    if (cursor.getCount() > 0) {
                        showContent();
                    } else {
                        showEmpty();
                    }
                }

                @Override
                public void onError(ThumbnailCursor cursor, Throwable error) {
                    handleError(error);
                }
                
            };
            cursor.addObserver(cursorListener);
            beforeCursor = createExtraCursor(cursor.getColumnNames(), ExtraItemPosition.BEFORE);
            afterCursor = createExtraCursor(cursor.getColumnNames(), ExtraItemPosition.AFTER);
            // The extra cursors wrap the browse cursor. For example, 2 items before and 10 rows
            // give merged positions 0-1 for the extras, 2-11 for the rows, and extras after that
            // from 12.
            ThumbnailCursor[] cursors = new ThumbnailCursor[] { beforeCursor, cursor, afterCursor };
            listCursor = new MergedMetadataCursor(cursors, 1);
            listCursor.registerDataSetObserver(new DataSetObserver() {
                // The count is captured at registration. Later change events call
                // onCursorCountChanged() only when the total differs from the last count seen.
                private int count = listCursor.getCount();
                @Override
                public void onChanged() {
                    if (listCursor.getCount() != count) {
                        onCursorCountChanged();
                        count = listCursor.getCount();
                    }
                }
            });
            // Initialize views
            setOnScrollListener(listCursor.getScrollListener());
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ListItem item = getItemAt(position);
                    setSelectedItem(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setSelectedItem(null);
                }
            });
            
            cellAdapter = createCellAdapter(listCursor, cellInfo);
            dataAdapter = createDataAdapter(dataSource);
            errorAdapter = createErrorAdapter(errorSource);
            emptyAdapter = createEmptyAdapter(emptySource);
            // Set up context menu
            Activity activity = getActivity();
            if (activity != null) {
                activity.registerForContextMenu(listView);
            } else {
                Logger.warn(TAG, "The AdapterView's context is not an Activity", new IllegalStateException());
            }
        } catch (Throwable e) {
            Logger.error(TAG, "List setup error", e);
            handleError(e);
        }
    }

    protected boolean setOnScrollListener(AbsListView.OnScrollListener listener) {
        boolean set = false;
        if (listView instanceof AbsListView) {
            ((AbsListView) listView).setOnScrollListener(listener);
            set = true;
        } else {
            // Views that are not an AbsListView get the listener by reflection. This returns false
            // if the method is missing or the call fails.
            Class<?> viewClass = listView.getClass();
            try {
                Method onScrollListener = viewClass.getMethod("setOnScrollListener", AbsListView.OnScrollListener.class);
                onScrollListener.invoke(listView, listener);
                set = true;
            } catch (Exception e) {
                // Ignore
            }
        }
        return set;
    }

    @Override
    public void load() throws Throwable {
        // prepareCursor runs only for a cursor this list owns. Its exceptions propagate out of
        // load().
        if (isCursorOwned())
            prepareCursor(browseCursor);
        // Trigger cache load or jump straight to content/empty
        if (!browseCursor.isLoaded() && browseCursor.getCache() != null) {
            selectAll();
        } else {
            if (browseCursor.getCount() > 0) {
                showContent();
            } else {
                showEmpty();
            }
        }
    }

    /**
     * Creates the list adapter to display data. Meant to be overriden if needed.
     * 
     * @param cursor cursor with the data
     * @param cellInfo layout information for the cells
     * @return the adapter to show in the list
     */
    protected BookmarkCursorAdapter createCellAdapter(ThumbnailCursor cursor, ListLayout cellInfo) {

        // Create metadata mapping
        Map<Enums.MetadataKey,Integer> properties = cellInfo.getPropertyViews();
        String[] columns = new String[properties.size()];
        int[] columnResources = new int[properties.size()];
        // columns[i] and columnResources[i] are filled together, so each key stays paired with its
        // view id whatever order the map iterates in.
        int index = 0;
        for (Enums.MetadataKey key : properties.keySet()) {
            columns[index] = key.toString();
            columnResources[index] = properties.get(key);
            index++;
        }
        // Create and initialize adapter
        BookmarkCursorAdapter adapter =
            new BookmarkCursorAdapter(getContext(), cellInfo.getLayoutId(), cellInfo.getViewType(),
                                      cursor, columns, columnResources);
        // Thumbnails start at 56x56; moveItem() can change the size later.
        adapter.setViewBinder(new ThumbnailBinder(56, 56));
        return adapter;
    }

    protected MessageListAdapter createDataAdapter(ListSection source) {
        return (source != null) ? new MessageListAdapter(getContext(), source) : null;
    }

    protected MessageListAdapter createErrorAdapter(ListSection source) {
        return (source != null) ? new MessageListAdapter(getContext(), source) : null;
    }

    protected MessageListAdapter createEmptyAdapter(ListSection source) {
        return (source != null) ? new MessageListAdapter(getContext(), source) : null;
    }

    /**
     * The position argument is ignored here. Both extra cursors start empty.
     */
    protected MetadataCursor createExtraCursor(String[] columnNames, ExtraItemPosition position) throws Exception {
        MetadataCursor cursor = new MetadataCursor(columnNames);
        cursor.setItems(new LinkedList<ImageCache2>());
        return cursor;
    }

    /**
     * Checks if the list has left the UNINITIALIZED state.
     * 
     * @return true if the list is initialized, false otherwise
     */
    public boolean isInitialized() {
        return state != ListState.UNINITIALIZED;
    }

    /**
     * Checks if the list is in LOADING state.
     * 
     * @return true if the list is loading, false if it is not
     */
    @Override
    public boolean hasSelection() {
        return state == ListState.LOADING;
    }

    /**
     * Puts the list in LOADING state.
     */
    @Override
    public void selectAll() {
        state = ListState.LOADING;
        // Only the data message is shown while loading. Without a data adapter, or if it is
        // already shown, listeners are just notified.
        if (dataAdapter != null && listView.getAdapter() != dataAdapter) {
            // Disable touch listeners
            setItemListenersEnabled(false);
            dataAdapter.setMessage(dataSource.getLabel());
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Set the adapter
                    if (dataSource.isSelected())
                        setSingleColumn();
                    else
                        restoreColumnCount();
                    ((AdapterView<MessageListAdapter>) listView).setAdapter(dataAdapter);
                    // Notify listeners
                    notifyLoading();
                }
            });
        } else {
            // Notify listeners
            notifyLoading();
        }
    }

    /**
     * Checks if the list is in READY state.
     * 
     * @return true if the list is ready, false if it is not
     */
    public boolean isReady() {
        return state == ListState.READY;
    }

    /**
     * Puts the list in READY state.
     */
    protected void showContent() {
        // A list that is already READY is not reset. The adapter is swapped only when
        // hasErrorEntry() finds no error row.
        if (!isReady()) {
            if (!hasErrorEntry()) {
                state = ListState.READY;
                restoreColumnCount();
                ((AdapterView<BookmarkCursorAdapter>) listView).setAdapter(cellAdapter);
                setItemListenersEnabled(true);
                notifyReady();
            } else if (hasSelection()) {
                // Still loading, show the content once the cursor changes
                browseCursor.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        if (browseCursor != null) {
                            browseCursor.unregisterDataSetObserver(this);
                            showContent();
                        }
                    }
                });
            }
        }
    }

    public void showError(final String message) {
        // Put list in ERROR state
        state = ListState.ERROR;
        // Without an error adapter only the state changes. The message is set even when the
        // adapter is already shown, so its text is updated. Listeners are not notified here;
        // callers do that.
        if (errorAdapter != null) {
            errorAdapter.setMessage(message);
            if (listView.getAdapter() != errorAdapter) {
                setItemListenersEnabled(false);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorSource.isSelected())
                            setSingleColumn();
                        else
                            restoreColumnCount();
                        ((AdapterView<MessageListAdapter>) listView).setAdapter(errorAdapter);
                    }
                });
            }
        }
    }

    /**
     * Checks if the list is in EMPTY state.
     * 
     * @return true if the list is empty, false if it is not
     */
    public boolean isEmpty() {
        return state == ListState.EMPTY;
    }

    /**
     * Puts the list in EMPTY state (no items).
     */
    protected void showEmpty() {
        state = ListState.EMPTY;
        // Show empty message
        if (emptyAdapter != null && listView.getAdapter() != emptyAdapter) {
            // Disable touch listeners
            setItemListenersEnabled(false);
            emptyAdapter.setMessage(emptySource.getLabel());
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (emptySource.isSelected())
                        setSingleColumn();
                    else
                        restoreColumnCount();
                    ((AdapterView<MessageListAdapter>) listView).setAdapter(emptyAdapter);
                    // Notify listeners
                    notifyEmpty();
                }
            });
        } else {
            // Notify listeners
            notifyEmpty();
        }
    }

    /**
     * Gets the current size of the list.
     * 
     * @return the number of items in the list
     */
    public int getItemCount() {
        return (cellAdapter != null) ? cellAdapter.getCount() : 0;
    }

    @Override
    public void addExtraItem(ExtraItemPosition position, ListItem item) {
        // Without forced conversion, a ListItemMetadata contributes its own metadata entry.
        ImageCache2 entry = ListItemConverter.toMetadataEntry(item, false);
        if (position == ExtraItemPosition.BEFORE) {
            beforeCursor.addItem(entry);
        } else {
            afterCursor.addItem(entry);
        }
    }

    @Override
    public void addExtraBookmark(ExtraItemPosition position, ListBookmark bookmark) {
        // Create placeholder cache entry
        ImageCache2 entry = new ImageCache2(0, null);
        // Store the bookmark under a metadata key
        entry.setValue("nmc:bookmark", bookmark.getBookmark().toString());
        // Add bookmark to adapter
        cellAdapter.addExtraItem(bookmark);
        // Add entry to cursor
        if (position == ExtraItemPosition.BEFORE) {
            beforeCursor.addItem(entry);
        } else {
            afterCursor.addItem(entry);
        }
    }

    @Override
    public void setItemHandler(int viewId, ItemClickHandler itemHandler) {
        // A non-positive view id or a null handler is ignored without any error.
        if (viewId > 0 && itemHandler != null) {
            cellAdapter.registerBinder(viewId, new BookmarkCursorAdapter.EntryBinder() {
                final ItemClickHandler handler = itemHandler;
                
                @Override
                public boolean bind(ImageCache2 entry, View anchor) {
                    // A row without an entry reports false without calling the handler.
                    return entry != null ? handler.onItemLongClick(new ListItemMetadata(entry), anchor) : false;
                }
            });
        }
    }

    /**
     * Requeries the list's cursor.
     */
    @Override
    public void release() {
        if (listCursor != null) {
            listCursor.requery();
        }
    }

    /**
     * Closes the list, releasing all resources (adapters, cursors, observers).
     */
    @Override
    public void reset() {
        if (isInitialized()) {
            // The before and after cursors are always closed. The browse cursor is closed only if
            // it is owned. Listeners are cleared, so no callbacks follow a reset.
            if (!isClosed()) {
                // Remove adapter from view
                listView.setAdapter(null);
                // Release adapters
                if (cellAdapter != null) {
                    cellAdapter = null;
                    dataAdapter = null;
                    errorAdapter = null;
                }
                // Release browse cursor
                releaseCursor(browseCursor);
                browseCursor = null;
                cursorListener = null;
                // Release helper cursors
                if (afterCursor != null) {
                    afterCursor.close();
                    afterCursor = null;
                }
                if (beforeCursor != null) {
                    beforeCursor.close();
                    beforeCursor = null;
                }
                // Clear list of listeners
                listeners.clear();
                // Update state
                state = ListState.CLOSED;
            } else {
                Logger.info(TAG, "List closed more than once.");
            }
        } else {
            Logger.info(TAG, "List closed before it was initialized.");
        }
    }

    /**
     * Checks if the list is in CLOSED state.
     * 
     * @return true if the list is closed, false if it isn't
     */
    public boolean isClosed() {
        return state == ListState.CLOSED;
    }

    /**
     * Gets the list of listeners interested in being notified of changes in the list's status.
     * 
     * @return the list of listeners
     */
    @Override
    public Set<ManagedListListener> getListeners() {
        return listeners;
    }

    /**
     * Performs further initialization on the given cursor. Subclasses should override this in order to further
     * initialize the cursor (e.g. fetching additional metadata).
     * 
     * @param cursor the cursor to be initialized
     * @throws Exception if there is any exception initializing the list
     */
    protected void prepareCursor(ThumbnailCursor cursor) throws Exception {
        // Do nothing
    }

    /**
     * Releases the given cursor. This method will close the given cursor if the manager is its owner. Subclasses should
     * override this in order to release any additional resources associated to the cursor (e.g. unregister adapter).
     * 
     * @param cursor the cursor to be released
     */
    protected void releaseCursor(ThumbnailCursor cursor) {
        if (cursor != null) {
            // Remove observer
            cursor.removeObserver(cursorListener);
            if (isCursorOwned()) {
                cursor.close();
            }
        }
    }

    /**
     * Checks if the list owns the cursor.
     * 
     * @return true if the list owns the cursor, false otherwise
     */
    protected boolean isCursorOwned() {
        return ownsCursor;
    }

    /**
     * Processes an exception thrown (i.e. sends it to listeners).
     * 
     * @param error the exception to process
     */
    protected void handleError(Throwable error) {
        // Every error reaches listeners, but only an NMCException replaces the list contents with
        // the error message.
        if (error instanceof NMCException) {
            // Use the list to show the error
            showError(errorSource != null ? errorSource.getLabel() : null);
        }
        // Notify listeners
        notifyError(error);
    }

    /**
     * Get context for this list's UI.
     * 
     * @return the context of the list view associated with this list
     */
    protected Context getContext() {
        return listView.getContext();
    }

    /**
     * Notifies all listeners of an error.
     * 
     * @param error the error to report
     */
    protected void notifyError(Throwable error) {
        listeners.getProxy().onError(this, error);
    }

    /**
     * Notifies all listeners that the list is ready.
     */
    protected void notifyReady() {
        listeners.getProxy().onRefresh(this);
    }

    /**
     * Notifies all listeners that the list is loading.
     */
    protected void notifyLoading() {
        listeners.getProxy().onLoadStarted(this);
    }

    /**
     * Notifies all listeners that the list is empty.
     */
    protected void notifyEmpty() {
        listeners.getProxy().onLoadFinished(this);
    }

    /**
     * Notifies all listeners that an item of the browse cursor was clicked in the list.
     * 
     * @param cell the clicked item
     */
    protected void notifyItemClicked(ListItem cell) {
        if (cell != null) {
            listeners.getProxy().onItemSelected(this, cell);
        }
    }

    /**
     * Notifies all listeners that an extra item was clicked in the list.
     * 
     * @param cell the clicked item
     */
    protected void notifyItemAction(ListItem cell) {
        if (cell != null) {
            // Clicks on extra items are reported through onItemDeselected.
            listeners.getProxy().onItemDeselected(this, cell);
        }
    }

    /**
     * Notifies any listeners that a context menu is about to be shown.
     * 
     * @param menu the context menu
     * @param position the position of the item in the list
     */
    protected void notifyContextMenu(ContextMenu menu, int position) {
        listeners.getProxy().onCreateContextMenu(this, menu, getItemAt(position));
    }

    /**
     * Notifies all listeners that the list has changed total number of items.
     */
    protected void onCursorCountChanged() {
        // In READY, the new total is reported. In EMPTY, the first rows switch the list to
        // content. Other states ignore count changes.
        if (isReady()) {
            // Notify change in total items number
            listeners.getProxy().onPositionChanged(this, listCursor.getCount());
        } else if (isEmpty() && listCursor.getCount() > 0) {
            // Shift from EMPTY to READY
            showContent();
        }
    }

    /**
     * Convenience method to access the Activity associated with the list's context.
     * 
     * @return the activity associated with the list's context or null if none is associated
     */
    protected Activity getActivity() {
        // Only a context that is itself an Activity counts; any other context gives null.
        return (listView.getContext() instanceof Activity) ? (Activity) listView.getContext() : null;
    }

    /**
     * Enables/disables touch listeners for the list.
     * 
     * @param enabled true to enable the listener, false to disable it
     */
    protected void setItemListenersEnabled(boolean enabled) {
        listView.setOnItemClickListener((enabled) ? new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int position, long arg3) {
                // Disabled cells ignore clicks. Rows from the browse cursor go to
                // notifyItemClicked, and extra items go to notifyItemAction.
                if (view.isEnabled()) {
                    ListItem item = getItemAt(position);
                    if (item != null) {
                        // Notify listeners
                        if (listCursor.getCursorAt(position) == browseCursor)
                            notifyItemClicked(item);
                        else
                            notifyItemAction(item);
                    }
                }
            }
        } : null);
        listView.setOnCreateContextMenuListener((enabled) ? new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                if (menuInfo != null) {
                    // This assumes the menu info comes from an AdapterView.
                    int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                    notifyContextMenu(menu, position);
                }
            }
        } : null);
    }

    @Override
    public void deselectAll() {
        cellAdapter.bindEntries(new BookmarkCursorAdapter.EntryLookup() {
            @Override
            public ImageCache2 getEntry(int position) {
                // The lookup moves the shared merged cursor, so its position is left at the last
                // entry looked up.
                listCursor.moveToPosition(position);
                return listCursor.getItem();
            }
        });
    }

    @Override
    public boolean hasMoreItems() {
        boolean more = false;
        return more;
    }

    @Override
    public void moveItem(int width, int height) {
        SimpleCursorAdapter.ViewBinder viewBinder = cellAdapter.getViewBinder();
        if (viewBinder instanceof ThumbnailBinder) {
            ((ThumbnailBinder) viewBinder).setSize(width, height);
        }
    }

    /**
     * Sets the item selected in the list.
     * 
     * @param item the selected item
     */
    protected void setSelectedItem(ListItem item) {
        // Items are compared by reference. getItemAt builds a new wrapper each time, so selecting
        // the same row again still notifies listeners; only null to null is skipped.
        if (selectedItem != item) {
            selectedItem = item;
            listeners.getProxy().onItemClick(this, item);
        }
    }

    /**
     * Retrieves an item from the list at the given position.
     * 
     * @param position the position of the wanted item
     * @return a representation of the item
     */
    protected ListItem getItemAt(int position) {
        ListItem item;
        // Get item
        if (listCursor != null) {
            listCursor.moveToPosition(position);
            ImageCache2 entry = listCursor.getItem();
            item = (entry != null) ? new ListItemMetadata(entry) : null;
        } else {
            Object entry = cellAdapter.getItem(position);
            if (entry instanceof ListItem) {
                item = (ListItem) entry;
            } else if (entry instanceof ImageCache2) {
                item = new ListItemMetadata((ImageCache2) entry);
            } else {
                item = null;
            }
        }
        return item;
    }

    protected ThumbnailCursor getBrowseCursor() {
        return browseCursor;
    }

    protected MergedMetadataCursor getListCursor() {
        return listCursor;
    }

    protected static void runOnMainThread(Runnable runnable) {
        if (runnable != null) {
            // On the main thread the runnable runs synchronously. From any other thread it is
            // posted and runs later. A null runnable is ignored.
            if (Looper.getMainLooper() != Looper.myLooper()){
                new Handler(Looper.getMainLooper()).post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    private enum ListState {
        UNINITIALIZED,
        LOADING,
        READY,
        EMPTY,
        ERROR,
        CLOSED;
    }

    protected void saveColumnCount() {
        if (listView instanceof GridView) {
            savedColumnCount = ((GridView) listView).getNumColumns();
        }
    }

    protected void restoreColumnCount() {
        // The flag pairs each single-column switch with exactly one restore, so repeated calls do
        // not reset the column count.
        if (listView instanceof GridView && singleColumn) {
            ((GridView) listView).setNumColumns(savedColumnCount);
            singleColumn = false;
        }
    }

    protected void setSingleColumn() {
        if (listView instanceof GridView && !singleColumn) {
            ((GridView) listView).setNumColumns(1);
            singleColumn = true;
        }
    }

    /**
     * Has side effects. A single row whose "Object@id" is "0" is treated as an error row: its
     * "Title" is shown through showError, which sets ERROR, and is also reported to listeners. A
     * single row with no entry also returns true, but the state is left unchanged.
     */
    private boolean hasErrorEntry() {
        boolean error = true;
        if (browseCursor != null && browseCursor.getCount() == 1) {
            browseCursor.moveToFirst();
            ImageCache2 entry = browseCursor.getItem();
            if (entry != null) {
                String id = entry.getString("Object@id");
                if (id != null && id.equals("0")) {
                    String title = entry.getString("Title");
                    showError(title);
                    notifyError(new Exception(title));
                } else {
                    error = false;
                }
            }
        } else {
            error = false;
        }
        return error;
    }
}
