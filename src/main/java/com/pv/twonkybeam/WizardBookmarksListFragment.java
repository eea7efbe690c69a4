package com.pv.twonkybeam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pv.twonkybeam.bookmarks.BookmarkManager;
import com.pv.twonkybeam.bookmarks.BookmarkManager.BookmarkItem;
import com.pv.twonkybeam.bookmarks.BookmarksDialogFragment;
import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment to provide list of bookmarked sites to configure. Notifies registered listeners of selected bookmarks.
 */
public class WizardBookmarksListFragment extends ListFragment implements BookmarksDialogFragment.BookmarkActionListener {

    /**
     * Reassigned in onActivityCreated() from getListView(), so the drop listener is attached to whatever view that call
     * returns.
     */
    private DragSortListView listView;

    public WizardBookmarksListFragment() {
    }

    private ArrayAdapter<String> adapter = null;
    private ArrayList<BookmarkItem> bookmarks;
    private final ArrayList<OnBookmarkSelectedListener> listeners =  new ArrayList<OnBookmarkSelectedListener>();
    private Comparator<BookmarkItem> sortComparator = null;

    public enum SortByOption {NONE, ALPHABETICAL, ALPHABETICAL_REVERSE};

    private SortDragController dragController;
    private BookmarkManager bookmarkStore;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.wizard_bookmarks_list, container, false);
        listView = (DragSortListView) root.findViewById(android.R.id.list);

        // createDragController sets its own modes, but the two calls below override the drag init
        // mode and turn removal off for this screen.
        dragController = createDragController(listView);
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        dragController.setDragInitMode(2);

        dragController.setRemoveEnabled(false);

        // Must be created before addRootBookmark, which reads and refreshes through the store.
        bookmarkStore = new BookmarkManager(getActivity().getApplicationContext(), getActivity());
        // Listeners registered after this point miss this first folder notification.
        addRootBookmark();

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.info("BookmarksListFragment", "onActivityCreated() savedInstanceState: " + savedInstanceState);

        listView = (DragSortListView) getListView();
        listView.setDropListener(dropListener);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Logger.info("BookmarksListFragment", "onAttach() activity: " + activity);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(final ListView l,final View v,final int position,final long id) {
        Logger.info("BookmarksListFragment", "onListItemClick(): position: "
            + position + ", id: " + id);

        // Adapter rows are built from bookmarks in the same order, so a list position indexes this
        // list directly.
        BookmarkItem clickedItem = bookmarks.get(position);
        // Entering a subfolder refreshes the list but does not notify listeners; only
        // addRootBookmark reports a folder.
        if (clickedItem.folder) {
            String folder = clickedItem.title;
            bookmarkStore.setFolder(folder);
            refreshList();
        } else if (!TextUtils.isEmpty(clickedItem.type)) {
            notifyUriSelected(Uri.parse(clickedItem.type));
        }
    }

    //BookmarkActionListener Callback
    @Override
    public void editBookmark(final int position, final String oldTitle, final String newTitle) {
        // An empty new title is dropped with no feedback and no refresh.
        if (!TextUtils.isEmpty(newTitle)) {
            bookmarkStore.renameItem(getBookmarkId(position), newTitle);
            refreshList();
        }
    }

    @Override
    public void cancelAdd(final int position, final String title) {
        //NOOP
    }

    @Override
    public void addBookmark(final int position, final String title) {
        //NOOP
    }

    /**
     * Activity that is interested in a bookmark selection has to register as listener to the fragment through this
     * method.
     */
    public void addListener(OnBookmarkSelectedListener listener){
        // A listener is kept once even if added again, using equals().
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Shows the root bookmarks folder in the list.
     */
    public void addRootBookmark() {
        // The folder must be set before refreshList, which lists the store's current folder.
        bookmarkStore.setFolder("Bookmarks");
        notifyFolderSelected("Bookmarks");
        refreshList();
    }

    /**
     * Ensures that the bookmark list shows the root folder "Bookmarks".
     * @return <code>true</code> if the current folder is not root folder and the list is switched to the root folder;
     * <code>false</code> otherwise (i.e the root folder is already shown).
     */
    public boolean ensureRootBookmark(){
        // Returns true only when a switch to the root actually happened.
        if(!BookmarkManager.isBookmarksFolder(bookmarkStore.getFolder())){
            addRootBookmark();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Sets the given sort order while listing the bookmark entries.
     * @param sortOption SortByOption enum, one of NONE, ALPHABETICAL, ALPHABETICAL_REVERSE
     */
    public void setSortOrder(SortByOption sortOption) {
        // A null option throws NullPointerException from the enum switch.
        switch (sortOption) {
            case NONE:
                sortComparator = null;
                break;
            case ALPHABETICAL:
                sortComparator = new AlphabeticalComparator();
                break;
            case ALPHABETICAL_REVERSE:
                //Reverse comparator of AlphabeticalComparator
                sortComparator = Collections.reverseOrder(new AlphabeticalComparator());
                break;
        }
        // The new order applies immediately; the store order itself is not changed.
        refreshList();
    }

    /**
     * Rebuilds both bookmarks and a new adapter from the store. Every position held elsewhere
     * (button tags, dialogs, drag positions) is valid only until the next call.
     */
    private void refreshList(){
        final ArrayList< String > itemTitles = new ArrayList<String>();
        // A copy, so sorting leaves the store's rows (indexed by item id) in their order.
        bookmarks = new ArrayList<BookmarkItem>(bookmarkStore.getItems());
        if (sortComparator != null) {
            // Collections.sort is stable, so titles equal ignoring case keep the store's order.
            Collections.sort(bookmarks, sortComparator);
        }
        for ( BookmarkItem b : bookmarks ){
            itemTitles.add(b.title);
        }

        adapter = new BookmarkListAdapter<String> ( getActivity(), R.layout.wizard_site_bookmark_list_item,
                R.id.wizard_site_bookmark_title, itemTitles );
        setListAdapter(adapter);
    }

    private void deleteBookmark(final int position) {
        // Maps the row position to the item's store id, which differs from the row index once the
        // list is sorted.
        bookmarkStore.removeItem(getBookmarkId(position));
        refreshList();
    }

    private void moveBookmark(final int from, final int to) {
        bookmarkStore.moveItem(getBookmarkId(from), getBookmarkId(to));
        refreshList();
    }

    private void notifyUriSelected(Uri uri){
        for(OnBookmarkSelectedListener listener: listeners){
            listener.onUriSelected(uri);
        }
    }

    private void notifyFolderSelected(String folder){
        for(OnBookmarkSelectedListener listener: listeners){
            listener.onFolderSelected(folder);
        }
    }

    private void showDeleteDialog(final int position, final String title) {
        BookmarksDialogFragment editDialog = new BookmarksDialogFragment(
                BookmarksDialogFragment.BookmarksDialogType.DELETE, position, title, this);
        // The dialog reports back through this fragment's BookmarkActionListener methods.
        editDialog.show(getActivity().getSupportFragmentManager(), BookmarksDialogFragment.TAG);
    }

    @Override
    public void deleteBookmark(final int position, final String title) {
        deleteBookmark(position);
    }

    @Override
    public void cancelDialog(final int position, final String title) {
        // Rebuilds the list from the store so nothing changed in the view outlives the cancelled
        // dialog.
        refreshList();
    }

    /**
     * Callback for the edit button in the list. Dialog for editing name is shown which triggers call back to this
     * fragment on the Edit name, so that the name change is notified.
     * @param v - View which represents the edit button being pressed.
     */
    public void onEditClick(View v) {
        // The tag is the row position set in getView.
        int position = (Integer) v.getTag();
        String title = bookmarks.get(position).title;
        final BookmarksDialogFragment editDialog = new BookmarksDialogFragment(
                BookmarksDialogFragment.BookmarksDialogType.EDIT, position, title, this);
        editDialog.show(getActivity().getSupportFragmentManager(), BookmarksDialogFragment.TAG);
    }

    /**
     * Interface to notify any listening activity that a folder or site bookmark is selected in this fragment.
     */
    public interface OnBookmarkSelectedListener{
        /**
         * Invoked when a bookmarked site (URI) is selected.
         * @param uri - Uri of the server.
         */
        void onUriSelected(Uri uri);

        /**
         * Invoked when a bookmarked folder is selected.
         * @param folder - the name of the folder selected.
         */
        void onFolderSelected(String folder);
    }

    /**
     * Simple list adapter implementation to display the title and favicon for the entries.
     */
    public class BookmarkListAdapter<T> extends ArrayAdapter<String> {

        public BookmarkListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Logger.verbose("BookmarksListFragment", "In getView for position " + position + ", convertView " + convertView);
            View v = convertView;
            Context context = getActivity().getApplicationContext();
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.wizard_site_bookmark_list_item, null);
            }

            TextView title= (TextView) v.findViewById(R.id.wizard_site_bookmark_title);
            TextView url=  (TextView) v.findViewById(R.id.wizard_site_bookmark_url);
            ImageView favicon= (ImageView) v.findViewById(R.id.wizard_site_bookmark_list_favicon);

            // Rows read from bookmarks, not from the adapter's title list, so both must come from
            // the same refresh.
            BookmarkItem item=bookmarks.get(position);

            if(item.folder){
                // its a folder
                Drawable image = context.getResources().getDrawable(R.drawable.icon_list_default_folder);
                favicon.setImageDrawable(image);
                // Resets the padding a recycled server row may carry.
                favicon.setPadding(0, 0, 0, 0);
                url.setVisibility(View.GONE);
            } else {
                // its a server
                Drawable image = context.getResources().getDrawable(R.drawable.selector_icon_default_favicon);
                favicon.setImageDrawable(image);
                Resources resources = getResources();
                int padding = resources.getDimensionPixelSize(R.dimen.default_favicon_padding);
                favicon.setPadding(padding, padding, 0, padding);
                url.setText(item.type);
                url.setVisibility(View.VISIBLE);
            }

            title.setText(item.title);

            ImageButton editBtn=  (ImageButton) v.findViewById(R.id.wizard_site_bookmark_edit_btn);
            // Items with the url flag get neither an edit nor a delete button.
            if (item.url){
                editBtn.setVisibility(View.GONE);
            }
            else {
                // a recycled view may have the button hidden
                editBtn.setVisibility(View.VISIBLE);
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEditClick(v);
                    }
                });
                editBtn.setTag(position);
                // Non-focusable buttons keep the row itself clickable, so onListItemClick still
                // fires.
                editBtn.setFocusable(false);
            }

            ImageButton deleteBtn = (ImageButton) v.findViewById(R.id.wizard_site_bookmark_delete_btn);
            if(item.url) {
                deleteBtn.setVisibility(View.GONE);
            }
            else {
                deleteBtn.setVisibility(View.VISIBLE);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through removeListener, which shows the delete dialog only for
                        // editable items.
                        removeListener.remove((Integer)v.getTag());
                    }
                });
                deleteBtn.setFocusable(false);
                deleteBtn.setTag(position);
            }
            return v;
        }
    }

    /**
     * Hook to customize the behavior of drag controller.
     */
    public SortDragController createDragController(DragSortListView listView) {
        // Public so the controller can be replaced; onCreateView still overrides the drag init
        // mode and disables removal afterwards.
        SortDragController controller = new SortDragController(listView);
        controller.setDragHandleId(R.id.wizard_site_bookmark_text_container);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setRemoveMode(1);
        return controller;
    }
    private class SortDragController extends DragSortController {
        DragSortListView listView;

        public SortDragController(DragSortListView listView) {
            super(listView);
            this.listView = listView;
        }

        @Override
        public View onCreateFloatView(int position) {
            // A null convertView makes the float view a freshly inflated row, never one the list
            // still shows.
            View v = adapter.getView(position, null, listView);
            v.setSelected(true);
            return v;
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            // NOOP
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            final int position = super.dragHandleHitPosition(ev);
            // -1 tells the list not to start a drag; out-of-range positions are rejected before
            // indexing bookmarks.
            if ( position < 0 || position >= bookmarks.size() ){
                return -1;
            }
            if (bookmarkStore.canDrag(getBookmarkId(position))) {
                return position;
            }

            return -1;
        }

        @Override
        public int startFlingPosition(MotionEvent ev) {
            // Flings remove only items the store reports as editable.
            final int position = super.startFlingPosition(ev);
            if ( position < 0 || position >= bookmarks.size() ){
                return -1;
            }

            if (bookmarkStore.isEditable(getBookmarkId(position))) {
                return position;
            } else {
                return -1;
            }
        }
    }


    // Listener invoked when an item is dropped after a drag-n-drop.
    private final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // When the store refuses the drop, nothing moves and the list is not refreshed.
            if (bookmarkStore.canDrop(getBookmarkId(from), getBookmarkId(to))) {
                moveBookmark(from, to);
            }
        }
    };

    // Listener invoked by the delete button; asks for confirmation before an editable item is removed.
    private final DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            if (bookmarkStore.isEditable(getBookmarkId(which))) {
                String title = bookmarks.get(which).title;
                showDeleteDialog(which, title);
            }
        }
    };

    private int getBookmarkId(int position) {
        // The item's position field is its store id, used for every store call.
        return bookmarks.get(position).position;
    }

    /* Comparator  to sort bookmark entries by the title alphabetically */
    private class AlphabeticalComparator implements Comparator{

        @Override
        public int compare(Object one, Object two) {
         return compareByTitle((BookmarkItem) one, (BookmarkItem) two );
        }

        public int compareByTitle(BookmarkItem one, BookmarkItem two) {
            // Case-insensitive, so "apple" and "Apple" compare equal.
            return one.title.compareToIgnoreCase(two.title);
        }

    }
}
