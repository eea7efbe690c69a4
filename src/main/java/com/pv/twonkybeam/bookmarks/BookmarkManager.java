/*
 * Turns the application's bookmark map (folder name to entry list) into a flat list of display
 * rows for the current folder, and writes rename, remove and drag-reorder edits back to that map,
 * storing it on the application afterwards. refresh() builds the rows in a fixed order: in the
 * "Bookmarks" folder, first one row per other folder key, then one row from string resources;
 * after that come the folder's entries, minus placeholders whose title and URL are both "FOLDER".
 * Because of this layout, a row position differs from the entry's list index, and toFolderIndex
 * converts between them. canDrag and canDrop limit drags to entry rows. setFolder has to run
 * first, because folders stays null until refresh has run.
 */
package com.pv.twonkybeam.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pv.twonkybeam.BookmarkEntry;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class BookmarkManager {

    private final Context context;
    private final Activity activity;
    /**
     * Replaced by a new list on every refresh, so a list obtained earlier from getItems no longer
     * reflects later edits.
     */
    private ArrayList<BookmarkItem> items;
    private String currentFolder;
    /**
     * Insertion-ordered, so the key order is the order of the folder rows and is what a folder
     * move rearranges.
     */
    private LinkedHashMap<String, ArrayList<BookmarkEntry>> folders;
    /**
     * Current folder's entries in their new order, built by reorder and copied back by
     * commitOrder; stays null until the first reorder.
     */
    private ArrayList<BookmarkEntry> listBackup;
    /**
     * Number of folder rows at the top of items; zero outside the "Bookmarks" folder, where entry
     * rows start at 0.
     */
    private int folderCount;

    private final static String logTag = BookmarkManager.class.getSimpleName();
    public BookmarkManager(Context context, Activity activity)
    {
        this.items = new ArrayList<BookmarkItem>();
        this.context = context;
        this.activity = activity;
    }
    public void setFolder(String currentFolder) {
        this.currentFolder = currentFolder;
        refresh();
    }

    public ArrayList<BookmarkItem> getItems() {
        return this.items;
    }

    public String getFolder()
    {
        return this.currentFolder;
    }

    public class BookmarkItem {
        public String title;
        public String type;
        public int position;
        public boolean folder;
        public boolean url;
    }

    /**
     * TextUtils.equals accepts null, so a null folder gives false instead of throwing.
     */
    public static boolean isBookmarksFolder(String currentFolder)
    {
        return TextUtils.equals("Bookmarks", currentFolder);
    }
    public void refresh()
    {
        // Re-read on every refresh, so changes stored on the application are picked up.
        folders = ((TwonkyBeamApplication)activity.getApplication()).getBookmarks();
        items = new ArrayList<BookmarkItem>();

        int counter = 0;
        folderCount = 0;
        if (isBookmarksFolder(currentFolder)) {
            int folderposition = 0;
            for (String fent1 : folders.keySet()) {
                Logger.info(logTag,"Folder name " + fent1);
                // Skips the current folder's own key, so "Bookmarks" is not listed as a folder
                // inside itself.
                if (!fent1.equals(currentFolder)) {
                    BookmarkItem item = new BookmarkItem();
                    item.title = fent1;
                    item.type = "FOLDER";
                    item.position = folderposition;
                    item.folder = true;
                    item.url = false;
                    items.add(item);
                    folderposition++;
                    counter++;
                    folderCount++;
                }
            }
        }
        // This row lands at position folderCount; with 3 folder rows it is row 3, and it is the
        // row canDrag and canDrop refuse.
        if (isBookmarksView())
        {
            String urlName = context.getString(R.string.static_bookmark_title);
            Logger.info(logTag,"url name " + urlName);
            BookmarkItem item = new BookmarkItem();
            item.title = urlName;
            item.type = context.getString(R.string.twonky_url);
            item.position = counter;
            item.folder = false;
            item.url= true;
            items.add(item);
            counter++;
        }
        // Null when the map has no key for the current folder, which leaves only the folder and
        // resource rows.
        ArrayList<BookmarkEntry> list = folders.get(currentFolder);
        if (list != null && list.size() > 0)
        {

            for (BookmarkEntry ent : list)
            {
                Logger.info(logTag,"Folder name " + ent.getTitle());
                if (!("FOLDER".equals(ent.getTitle())
                        && "FOLDER".equals(ent.getUrl()))) {
                    BookmarkItem item = new BookmarkItem();
                    item.title = ent.getTitle();
                    item.type = ent.getUrl();
                    // Numbering continues after the earlier rows; with 2 folder rows and the
                    // resource row, the first entry gets position 3.
                    item.position = counter;
                    item.folder = false;
                    item.url = false;
                    items.add(item);
                    counter++;
                }
            }
        }
    }

    /**
     * position is a row index. A folder row rebuilds the map with one key swapped. An entry row
     * goes through toFolderIndex to reach its entry, and only the title changes. If newname
     * already names a later folder, that slot takes this folder's list and the renamed key takes
     * no separate place.
     */
    public void renameItem(int position, String newname) {
        if (items.get(position).folder) {
            // A folder row renames its key; the map keeps its order.
            LinkedHashMap<String, ArrayList<BookmarkEntry>> renamed = new LinkedHashMap<String, ArrayList<BookmarkEntry>>();
            for (String key : folders.keySet()) {
                renamed.put(key.equals(items.get(position).title) ? newname : key, folders.get(key));
            }
            folders = renamed;
        } else {
            folders.get(currentFolder).get(toFolderIndex(position)).setTitle(newname);
        }

        try {
            // Updates the visible row directly, because rename does not call refresh.
            items.get(position).title = newname;
        } catch(ArrayIndexOutOfBoundsException ex) {
            Logger.warn(logTag, "changeName, invalid position=" + position);
            return;
        }

        ((TwonkyBeamApplication) activity.getApplication()).setBookmarks(folders);
    }
    public boolean isEditable(int position)
    {
        // The resource row is the only one created with url true, so it is the only row that is
        // not editable.
        return items.get(position).url != true;
    }
    /**
     * Needs an entry list for the current folder. The first entry whose title and URL match the
     * row is removed. If none matches, the row is taken as a folder: toFolderIndex leaves
     * positions below folderCount unchanged, so the key named by that same row is dropped from the
     * map.
     */
    public void removeItem(int position)
    {
        ArrayList<BookmarkEntry> list = folders.get(currentFolder);
        boolean shouldRemoveFolder = true;

        int folderPosition = toFolderIndex(position);

        for (int i = 0; i < list.size(); i++) {
            BookmarkEntry ent = list.get(i);
            if (ent.getTitle().equals(items.get(position).title)
                    && ent.getUrl().equals(items.get(position).type)) {
                list.remove(i);
                shouldRemoveFolder = false;
                break;
            }
        }
        if (shouldRemoveFolder) {
            folders.remove(items.get(folderPosition).title);
        }
        items.remove(position);
        ((TwonkyBeamApplication) activity.getApplication()).setBookmarks(folders);
        // refresh rebuilds items from the stored map, so positions are renumbered after the
        // removal.
        refresh();
    }
    /**
     * Both ends must be at or after folderCount, and in the "Bookmarks" view neither may be the
     * resource row. With folderCount 2: 3 to 5 is allowed, 2 to 4 is refused, and 1 to 3 is
     * refused.
     */
    public boolean canDrop(int from, int to)
    {
        if ((isBookmarksView() && (from == folderCount || to == folderCount)))
        {
            return false;
        }
        else if (from >= folderCount && to >= folderCount)
            return true;
        else
            return false;
    }
    public boolean canDrag(int position)
    {
        if (isBookmarksView() && position == folderCount)
        {
            return false;
        }
        else
        {
            return position >= folderCount;
        }
    }

    /**
     * A move happens only when both rows are folders or both are non-folders, and from differs
     * from to. The order matters: items changes first, then reorder builds the new map or entry
     * order, then commitOrder writes it back and refreshes.
     */
    public void moveItem(int from, int to) {
        Logger.debug(logTag, "Edit Bookmarks Drop from " + from + " to " + to);
        boolean isMovingFolder = false;
        boolean isMovingBookmark = false;
        if (from != to) {
            if (items.get(from).folder && items.get(to).folder){
                isMovingFolder = true;
            }
            if (!isMovingFolder && !items.get(from).folder
                    && !items.get(to).folder) {
                isMovingBookmark = true;
            }
        }
        Logger.info(logTag, "Moving bookmarks? " + isMovingBookmark + " or folder? " + isMovingFolder);
        if (isMovingFolder || isMovingBookmark) {
            moveListItem(items, from, to);
            reorder(from, to, isMovingFolder);
            commitOrder();
            Logger.debug(logTag,"Finished edit Bookmarks Drop from " + from + " to " + to);
        }
    }

    /**
     * Folder moves swap the two keys: keys x,y,z with 0 and 2 give z,y,x. Entry moves remove then
     * insert: entries a,b,c,d with 0 to 2 give b,c,a,d. The entry list is cloned in both cases, so
     * commitOrder always has something to copy.
     */
    private void reorder(int index1, int index2, boolean isFolder) {
        listBackup = (ArrayList<BookmarkEntry>) folders.get(currentFolder).clone();
        int bmFromIndex = toFolderIndex(index1);
        int bmToIndex = toFolderIndex(index2);
        if (isFolder) {
            Set<String> keys = folders.keySet();
            String[] keysArray = new String[keys.size()];
            keys.toArray(keysArray);
            Logger.info(logTag, "move() index in the map: bmFromIndex " + bmFromIndex + ", bmToIndex " + bmToIndex);
            String keyFrom = keysArray[bmFromIndex];
            String keyTo = keysArray[bmToIndex];
            Logger.info(logTag, "move() fromKey " + keyFrom + ", toKey " + keyTo);
            keysArray[bmToIndex] = keyFrom;
            keysArray[bmFromIndex] = keyTo;
            LinkedHashMap<String, ArrayList<BookmarkEntry>> folder = new LinkedHashMap<String, ArrayList<BookmarkEntry>>();
            for (int i = 0; i < keysArray.length; i++) {
                folder.put(keysArray[i], folders.get(keysArray[i]));
            }
            folders = folder;
        } else {
            BookmarkEntry item = listBackup.remove(bmFromIndex);
            listBackup.add(bmToIndex, item);
            }

    }

    private <E> void moveListItem(ArrayList<E> list, int fromIndex, int toIndex) {
        // The removal shifts later elements left before the insert, so toIndex refers to the
        // shortened list: A,B,C,D from 0 to 2 gives B,C,A,D.
        list.add(toIndex, list.remove(fromIndex));
    }

    /**
     * Fills the existing list object in place rather than putting a new one, so the list the map
     * holds stays the same instance; refresh runs even when nothing was copied.
     */
    private void commitOrder() {
        if (listBackup != null) {
            ArrayList<BookmarkEntry> list = folders.get(currentFolder);
            list.clear();
            for(int i=0; i<listBackup.size(); i++){
                list.add(listBackup.get(i));
            }
            ((TwonkyBeamApplication) activity.getApplication()).setBookmarks(folders);
        }

        refresh();
    }

    private boolean isBookmarksView() {
        return isBookmarksFolder(currentFolder);
    }

    /* Maps a displayed position to an index in the current folder's entry list,
       skipping placeholder FOLDER entries. */
    private int toFolderIndex(int position)
    {
        // Rows below folderCount are folder rows and return unchanged. Otherwise the folder rows
        // and the resource row are subtracted, then each placeholder seen raises the target and
        // extends the loop. For example, folderCount 2 in Bookmarks and row 4 give 1; with list
        // P,a,b, the placeholder P raises it to 2, which is entry b.
        if (position >= folderCount) {
            position -= folderCount;
            if (isBookmarksView())
                position--;
            ArrayList<BookmarkEntry> list = folders.get(currentFolder);
            int i = 0;
            if (list != null) {
                for (i = 0; i <= position; i++) {
                    BookmarkEntry ent = list.get(i);
                    if (ent.getTitle().equals("FOLDER")
                            && ent.getUrl().equals("FOLDER")) {
                        position++;
                    }
                }
            }
        }
        return position;
    }
}
