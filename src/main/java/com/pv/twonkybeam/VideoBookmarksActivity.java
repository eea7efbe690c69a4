/*
 * Shows the application's stored video bookmarks as a grid of thumbnail tiles. Tapping a tile
 * beams that bookmark to the player, and each tile's edit and delete buttons open a dialog that
 * renames or removes the bookmark. onCreate builds the grid and its adapter, then fills
 * bookmarkItems from the stored entries; the adapter reads that list directly for counts and rows.
 * Edit and delete go from a button's position tag to BookmarksDialogFragment and back into
 * bookmarkChangeListener. The listener updates both bookmarkItems and the application's stored
 * list, then redraws the grid with invalidateViews, because the adapter keeps no data-set
 * observers.
 */
package com.pv.twonkybeam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.bookmarks.BookmarksDialogFragment;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.twonky.TwonkyManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoBookmarksActivity extends TwonkyBeamBaseActivity {

    private static final String TAG = VideoBookmarksActivity.class.getSimpleName();

    /**
     * Rows the grid shows, in stored order. It holds only entries that parsed and passed validity.
     * Adapter positions index straight into this list, so a row's position differs from its stored
     * entry's index whenever an earlier entry was skipped.
     */
    private final List<BookmarkItem> bookmarkItems = new ArrayList<>();

    private GridView gridView;

    private ListAdapter gridAdapter;

    /**
     * Opens a delete dialog for the tile whose delete button was pressed. The position comes from
     * the button's tag set in getView, so it is only right while bookmarkItems matches what the
     * grid last drew.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                // getView sets this tag as an Integer, and here it is unboxed back to a position.
                int position = (int) view.getTag();
                Logger.verbose(TAG, "DELETE pressed: " + position);
                final BeamTagActivity.BeamTagObject tagObject = bookmarkItems.get(position).tagObject;
                new BookmarksDialogFragment(BookmarksDialogFragment.BookmarksDialogType.DELETE, position,
                        tagObject.getTitle(),
                        bookmarkChangeListener).show(VideoBookmarksActivity.this.getSupportFragmentManager(), BookmarksDialogFragment.TAG);
            }
        }
    };

    /**
     * Works like the delete listener, but opens the dialog in edit mode and passes the tile's
     * current title.
     */
    private final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                int position = (int) view.getTag();
                Logger.verbose(TAG, "EDIT pressed: " + position);
                final BeamTagActivity.BeamTagObject tagObject = bookmarkItems.get(position).tagObject;
                new BookmarksDialogFragment(BookmarksDialogFragment.BookmarksDialogType.EDIT, position,
                        tagObject.getTitle(),
                        bookmarkChangeListener).show(VideoBookmarksActivity.this.getSupportFragmentManager(), BookmarksDialogFragment.TAG);
            }
        }
    };

    /**
     * Receives the dialog results. Only the delete and edit callbacks act; the add and both cancel
     * callbacks do nothing on this screen.
     */
    private final BookmarksDialogFragment.BookmarkActionListener bookmarkChangeListener =
            new BookmarksDialogFragment.BookmarkActionListener() {

        @Override
        public void addBookmark(int position, String name) {

        }

        @Override
        public void deleteBookmark(int position, String name) {
            Logger.verbose(TAG, "onBookmarkDeleted: " + position);
            VideoBookmarksActivity.this.deleteBookmark(position);
        }

        @Override
        public void editBookmark(int position, String oldTitle, String newTitle) {
            Logger.verbose(TAG, "onBookmarkChanged: old: " + oldTitle + ", new: " + newTitle);
            // An empty or null new title is ignored, so the old name stays on screen and in
            // storage.
            if (!TextUtils.isEmpty(newTitle)) {
                // The in-memory tag object is retitled first, so that editBookmark writes the new
                // title into the stored JSON as well as the entry's title.
                bookmarkItems.get(position).tagObject.setTitle(newTitle);
                VideoBookmarksActivity.this.editBookmark(bookmarkItems.get(position).tagObject, position, newTitle);
            }
        }

        @Override
        public void cancelAdd(int position, String name) {

        }

        @Override
        public void cancelDialog(int position, String name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_bookmarks_view);
        setupTitleBar(R.string.uc4_screen_title);

        // Below the large screen size class, landscape hides the secondary title bar and portrait
        // shows it. Large screens keep whatever the layout sets.
        Configuration aConfiguration = getResources().getConfiguration();
        final Context aContext = getApplicationContext();
        if (aConfiguration != null && aContext != null) {
            if (aConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!isLargeScreen(aContext))
                    setTitleBarVisible(false);
            } else if (aConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!isLargeScreen(aContext))
                    setTitleBarVisible(true);
            }
        }

        gridView = (GridView) findViewById(R.id.video_bookmarks_grid);
        // The configured item size sets the size thumbnails are decoded to and, through its
        // height-to-width ratio, the tile's aspect ratio. A zero width makes the adapter
        // constructor throw.
        final float aWidth = getResources().getDimension(R.dimen.wizard_video_bookmark_item_width);
        final float aHeight = getResources().getDimension(R.dimen.wizard_video_bookmark_item_height);
        gridAdapter = new BookmarkAdapter(new Point((int) aWidth, (int) aHeight));
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                Logger.verbose(TAG, "onItemClick() position: " + pos);
                // The grid position indexes bookmarkItems directly, because the adapter's rows are
                // that list.
                beamBookmark(bookmarkItems.get(pos).tagObject);
            }
        });

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.wizard_videobookmark_grid);
        // Each grid item's animation starts 0.2 of the animation's duration after its neighbour,
        // both across columns and down rows.
        GridLayoutAnimationController controller = new GridLayoutAnimationController(animation, 0.2f, 0.2f);
        gridView.setLayoutAnimation(controller);

        // Fills bookmarkItems from the stored bookmarks. It runs after the adapter is attached and
        // ends with invalidateViews, so the grid picks up the new rows.
        getCombinedIntentFilter();
    }

    @Override
    protected void onDerivedIntent(Intent intent) {
        // do nothing
    }

    @Override
    protected void onStart() {
        Logger.verbose(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.verbose(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.verbose(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(TAG, "onDestroy()");
        super.onDestroy();
    }

    private void setTitleBarVisible(boolean visible) {
        final View title = findViewById(R.id.wizard_bookmarks_titlebar2);
        if (title != null) {
            if (visible) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }
    }

    // True when the screen size class is large or bigger.
    public static boolean isLargeScreen(Context context) {
        // screenLayout is masked down to its size bits. The size constants rise from small to
        // xlarge, so >= LARGE covers both large and xlarge.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Adapter that reads bookmarkItems live. It registers no observers, so changes to the list
     * only appear when the activity calls invalidateViews. isEmpty reports false even when there
     * are no bookmarks.
     */
    private class BookmarkAdapter implements ListAdapter {

        /**
         * Height divided by width of the configured item size. For example, 160 by 90 gives
         * 0.5625, which turns a measured container width into its height.
         */
        private float aspectRatio = 1f;

        private Point dimensions;

        /**
         * Width of the first measured tile, cached once known. Zero means it is not measured yet;
         * once set, this adapter never recomputes it.
         */
        private int imageWidth = 0;

        public BookmarkAdapter(Point dimensions) {
            // A null size or zero width is rejected up front, because the aspect ratio divides by
            // the width.
            if (dimensions == null || dimensions.x == 0)
                throw new NullPointerException("VideoBoomarkAdaper dimensions empty");
            this.dimensions = dimensions;
            aspectRatio = ((float) dimensions.y) / dimensions.x;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dso) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dso) {

        }

        @Override
        public int getCount() {
            return bookmarkItems.size();
        }

        /**
         * Returns the measured width of the grid's first child. It returns 0 when the parent is
         * not a GridView or has no child yet. The caller applies this one width to every tile.
         */
        private int getImageContainerWidth(ViewGroup parent) {
            int aWidth = 0;
            if (parent instanceof GridView) {
                View aChild = ((GridView) parent).getChildAt(0);
                if (aChild != null) {
                    aWidth = aChild.getMeasuredWidth();
                    Logger.debug(TAG, "getImageContainerSize() measured width " + aWidth);
                }
            }

            return aWidth;
        }

        @Override
        public Object getItem(int position) {
            return bookmarkItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the row position.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Logger.verbose(TAG, "getView() " + position);

            final BookmarkItem item = bookmarkItems.get(position);

            // Recycled views are reused as they are. Every field below is rewritten, so nothing
            // shown for an earlier row remains.
            if (convertView == null) {
                final Activity activity = VideoBookmarksActivity.this;
                convertView = activity.getLayoutInflater().inflate(R.layout.video_bookmark_item, parent, false);
            }

            // On early binds the first child may not exist or be measured yet. imageWidth then
            // stays 0 and the tile keeps the size its layout gives it.
            if (imageWidth == 0) {
                // If the width was not measured yet, try to do it
                imageWidth = getImageContainerWidth(parent);
                if (imageWidth > 0) {
                    // If that resolved it, update the first item's container size.
                    updateImageContainerSize(((GridView) parent).getChildAt(0), imageWidth);
                    // Also update myself.
                    updateImageContainerSize(convertView, imageWidth);
                }
            } else {
                // The image width is already known, just set it.
                updateImageContainerSize(convertView, imageWidth);
            }

            final ImageView image = (ImageView) convertView.findViewById(R.id.videobookmark_image);

            // With no thumbnail URL, the default video icon is loaded. Otherwise the same icon is
            // only a placeholder while the URL loads. Both are resized to the configured item size
            // and center-cropped.
            if (TextUtils.isEmpty(item.tagObject.getThumbnailUrl())) {
                TwonkyBeamApplication.picasso.load(R.drawable.icon_preview_default_videos).resize(dimensions.x, dimensions.y).centerCrop().into(image);
            } else {
                TwonkyBeamApplication.picasso.load(item.tagObject.getThumbnailUrl()).placeholder(R.drawable.icon_preview_default_videos).resize(dimensions.x, dimensions.y).centerCrop().into(image);
            }

            final String duration = item.tagObject.getDuration();
            final TextView durationView = (TextView) convertView.findViewById(R.id.videobookmark_duration_overlay);
            // INVISIBLE rather than GONE keeps the overlay's space in the layout, so tiles with
            // and without a duration lay out alike.
            if (TextUtils.isEmpty(duration)) {
                durationView.setVisibility(View.INVISIBLE);
            } else {
                durationView.setText(duration);
                durationView.setVisibility(View.VISIBLE);
            }

            final TextView title = (TextView) convertView.findViewById(R.id.videobookmark_title);
            title.setText(item.tagObject.getTitle());


            final TextView domain = (TextView) convertView.findViewById(R.id.videobookmark_overlay_misc);
            // The domain is the empty string when the bookmark's URL could not be reduced to a
            // domain.
            domain.setText(item.domain);

            final ImageView delBtn = (ImageView) convertView.findViewById(R.id.videobookmark_delete_btn);
            // The position tag ties both buttons to this row. It is reset on every bind, so a
            // recycled view never keeps another row's position.
            delBtn.setTag(position);
            delBtn.setOnClickListener(deleteClickListener);

            final ImageView editBtn = (ImageView) convertView.findViewById(R.id.videobookmark_edit_btn);
            editBtn.setTag(position);
            editBtn.setOnClickListener(editClickListener);


            return convertView;
        }

        /**
         * Sets the image container to the given width, with a height of width times aspectRatio,
         * truncated. For example, 300 px at 0.5625 gives 168 px. Layout params are reapplied only
         * when the width differs, so repeated binds request no new layout.
         */
        private void updateImageContainerSize(View convertView, int width) {
            final RelativeLayout container = (RelativeLayout) convertView.findViewById(R.id.videobookmark_image_container);
            if (container == null) {
                Logger.warn(TAG, "updateImageContainerSize() container not found");
                return;
            }
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            if (params == null) {
                Logger.warn(TAG, "updateImageContainerSize() container layout parameters not found");
                return;
            }

            if (params.width != width) {
                params.width = width;
                params.height = (int) (width * aspectRatio);
                container.setLayoutParams(params);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // Always false, whatever the number of bookmarks.
            return false;
        }

    }


    /**
     * Returns true only when a TwonkyManager instance exists and reports ready. True means beaming
     * may go ahead.
     */
    private boolean onCancelled() {
        Logger.verbose(TAG, "isTwonkyReady");
        if (TwonkyManager.getInstance() == null ||
                (TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady() == false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * For each stored entry, it parses the JSON and builds a tag object. A non-empty stored title
     * replaces the object's title, and the URL is used when the title is still empty. Only valid
     * objects become rows. Entries that fail to parse or validate are skipped with just a log.
     * Rows are appended without clearing the list.
     */
    private void getCombinedIntentFilter() {


        final List<BookmarkEntry2> bookmarks = ((TwonkyBeamApplication) getApplication()).getVideoBookmarks();

        for (final BookmarkEntry2 bookmark : bookmarks) {
            JSONObject aJsonObject;
            try {
                aJsonObject = new JSONObject(bookmark.getJsonString());
            } catch (JSONException e) {
                Logger.warn(TAG, "Error creating json object, continue..");
                continue;
            }

            BeamTagActivity.BeamTagObject beamObject = BeamTagActivity.BeamTagObject.fromJson(aJsonObject);
            if (beamObject != null && !TextUtils.isEmpty(bookmark.getTitle())) {
                beamObject.setTitle(bookmark.getTitle());
            }
            if (beamObject != null && TextUtils.isEmpty(beamObject.getTitle())) {
                beamObject.setTitle(beamObject.getUrl());
            }
            if (beamObject != null && BeamTagActivity.BeamTagObject.isValid(beamObject))
                bookmarkItems.add(new BookmarkItem(beamObject, bookmark));
        }
        gridView.invalidateViews();
    }

    /**
     * Beams one bookmark. It wraps the bookmark in a one-element BeamInfo list and hands it to the
     * player at index 0. canAppend stays false unless the play queue already holds items, and then
     * the queue decides it.
     */
    private void beamBookmark(final BeamTagActivity.BeamTagObject bookmark) {

        Logger.verbose(TAG, "beamBookmark()");

        if (bookmark == null) {
            Logger.error(TAG, "Invalid bookmark.");
            return;
        }

        // When the stack is not ready, the tap is logged and dropped without any message to the
        // user.
        if (onCancelled() == false) {
            Logger.warn(TAG, "beamBookmark() stack is not ready");
            return;
        }

        ArrayList<BeamInfo> beamInfoList = new ArrayList<>(1);

        Logger.verbose(TAG, "Beaming item: " + bookmark.getTitle());
        BeamInfo beamInfo = BeamInfoFactory.createBeamInfoFromTag(bookmark);
        beamInfoList.add(beamInfo);

        boolean canAppend = false;
        final PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
        if (queue != null && queue.getCount() > 0) {
            canAppend = queue.canAppend(beamInfo);
        }

        // The player is launched from the application's current activity, not from this activity
        // directly.
        getPlayer().launchPlayerWithBeamInfo(TwonkyBeamApplication.getCurrentActivity(), beamInfoList, 0, null, canAppend);
    }

    /**
     * Does nothing when there is no stored list or the position is out of range. The stored entry
     * is looked up through the row before the row is removed, and the stored list is saved before
     * the grid is redrawn.
     */
    private void deleteBookmark(int position) {
        Logger.verbose(TAG, "deleteBookmark: " + position);

        final List<BookmarkEntry2> savedBookmarks = ((TwonkyBeamApplication) getApplication()).getVideoBookmarks();

        if (savedBookmarks != null) {
            // The grid skips stored entries it cannot show, so the row's own stored entry is
            // removed, not the one at the row's position.
            if (position >= 0 && position < bookmarkItems.size()) {
                savedBookmarks.remove(bookmarkItems.get(position).entry);
                ((TwonkyBeamApplication) getApplication()).setVideoBookmarks(savedBookmarks);
                bookmarkItems.remove(position);
                gridView.invalidateViews();
            }
        }
    }

    /**
     * Finds the row's stored entry by indexOf, which compares entries for equality, rather than by
     * position. It rewrites the entry's title and its JSON from the already retitled tag object,
     * then saves. If the entry is no longer in the stored list nothing is saved, but the grid is
     * still redrawn with the in-memory title.
     */
    private void editBookmark(BeamTagActivity.BeamTagObject item, int position, String name) {
        Logger.verbose(TAG, "editBookmark: position: " + position + ", title: " + name);

        final List<BookmarkEntry2> savedBookmarks = ((TwonkyBeamApplication) getApplication()).getVideoBookmarks();

        if (savedBookmarks != null) {
            final int index = savedBookmarks.indexOf(bookmarkItems.get(position).entry);
            if (index >= 0) {
                savedBookmarks.get(index).setTitle(name);
                savedBookmarks.get(index).setJsonString(item.getJson().toString());
                ((TwonkyBeamApplication) getApplication()).setVideoBookmarks(savedBookmarks);
            }
            gridView.invalidateViews();
        }

    }


    /**
     * Pairs a parsed tag object with the stored entry it came from, plus a domain label for the
     * tile overlay.
     */
    private class BookmarkItem {

        /**
         * Shown in the tile's overlay. It is empty when the URL's host cannot be reduced to a
         * domain.
         */
        public String domain;

        public BeamTagActivity.BeamTagObject tagObject;

        /** The stored bookmark the row shows. */
        public BookmarkEntry2 entry;

        public BookmarkItem(BeamTagActivity.BeamTagObject tagObject, BookmarkEntry2 entry) {
            this.tagObject = tagObject;
            this.entry = entry;

            // Guava's InternetDomainName reduces the URL's host to its top private domain. A
            // malformed URL, a host that is not a valid domain name, or a host with no private
            // part under a public suffix each leave the domain empty.
            try {
                final URL url = new URL(this.tagObject.getUrl());
                final com.google.common.net.InternetDomainName name = com.google.common.net.InternetDomainName.from(url.getHost());
                this.domain = name.topPrivateDomain().toString();
            } catch (MalformedURLException e) {
                Logger.verbose(TAG, "Malformed url when parsing Internet domain name, "
                        + e.getMessage());
                this.domain = "";
            } catch (IllegalArgumentException e) {
                Logger.verbose(TAG, "Illegal argument when parsing Internet domain name, "
                        + e.getMessage());
                this.domain="";
            } catch (IllegalStateException e) {
                Logger.verbose(TAG, "Illegal state when parsing Internet domain name, "
                        + e.getMessage());
                this.domain = "";
            }
        }
    }
}
