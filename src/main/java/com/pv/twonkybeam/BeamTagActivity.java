/*
 * Shows the media items described by a JSON payload from the starting Intent, lets the user pick
 * one or several, and hands the picks to the player to play now or to append to its queue.
 * onCreate parses the payload into the items list, then shows either a single-item detail view or
 * a selectable grid. Items with incomplete metadata are sent to a VideoUrlFetcher, whose onSuccess
 * callback swaps in the resolved entry and re-renders. Selection lives in two structures that must
 * agree: the selected flag on each BeamTagObject and the selectedPositions list of indices in tap
 * order. refreshSelectionUi derives the button states from them, a bookmark dialog can save the
 * chosen item's JSON, and a navigation bar shows the source page's favicon and domain.
 */
package com.pv.twonkybeam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.bookmarks.BookmarksDialogFragment;
import com.pv.twonkybeam.common.Strings;
import com.pv.twonkybeam.common.VideoUrlFetcher;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkysdk.Enums;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FetchCallback so that the metadata fetcher started in parseBeamTagObjects reports
 * back to this instance; onPause cancels that fetcher.
 */
public class BeamTagActivity extends TwonkyBeamBaseActivity implements VideoUrlFetcher.FetchCallback {

   /**
    * Intent extra keys, built from the class name, under which callers pass the favicon Bitmap and
    * the page URL whose registrable domain labels the navigation bar.
    */
   public static final String EXTRA_FAVICON = BeamTagActivity.class.getName() + ".FAVICON";
   public static final String EXTRA_BASE_URL = BeamTagActivity.class.getName() + ".BASE_URL";
   
   private static final String TAG = BeamTagActivity.class.getSimpleName();

   private LinearLayout mBookmarkButton;
   private ImageButton mBeamButton;
   private TextView mQueueButton;
   private Button mSelectButton;
   private GridView mGridView;

   /**
    * Loaded in showMultipleState before updateSelectAllButton first uses them in the grid view.
    */
   private String mSelectAllLabel, mDeselectAllLabel;
   /**
    * Raw payload from the starting Intent, expected to be an object with a url string and an items
    * array.
    */
   private String json;
   /**
    * Prefix read from resources and handed to VideoUrlFetcher; it must be set before
    * parseBeamTagObjects runs.
    */
   private String mNodeServiceUrl;
   
    /**
     * Parsed items in payload order; an index here is at once the grid position, the fetch key and
     * a value held in selectedPositions.
     */
    private final List<BeamTagObject> items = new ArrayList<BeamTagObject>();
    /**
     * Indices of selected items in the order they were picked; beamSelectedItems sends items in
     * this order, so the list must stay in step with each item's selected flag and hold no
     * duplicates.
     */
    private final List<Integer> selectedPositions = new ArrayList<Integer>();

    private ItemAdapter mAdapter;
    /**
     * Set when any parsed item carries a play-now flag; it keeps the select button on its deselect
     * label and stops select-all from selecting.
     */
    private boolean playNowFound = false;

    /**
     * Created only when at least one item needs resolving and null otherwise, which onPause
     * checks.
     */
    private VideoUrlFetcher tagDataProcessor;

    /**
     * Receives results from the add-bookmark dialog; only addBookmark acts, and the other
     * callbacks are empty.
     */
    private final BookmarksDialogFragment.BookmarkActionListener bookmarkListener = new BookmarksDialogFragment.BookmarkActionListener() {
      @Override
      public void cancelDialog(int id, String text) {
      }

      @Override
      public void addBookmark(int id, String bookmarkName) {
         Logger.verbose(TAG, "onBookmarkAdded(), position: " + id + ", title: " + bookmarkName);

         List<BookmarkEntry2> bookmarks = ((TwonkyBeamApplication) BeamTagActivity.this.getApplication()).getVideoBookmarks();

         // An empty name from the dialog falls back to the selected item's title and then to an
         // empty string, so the entry never gets a null title.
         String title = bookmarkName;
         if (TextUtils.isEmpty(title)) {
            title = getFirstSelectedTitle();
            if (TextUtils.isEmpty(title))
               title = "";
         }

         Logger.verbose(TAG, "bookmark name: " + title);

         // The bookmark stores the item's whole JSON object as text, not just its URL; with
         // several items and none flagged this is null.
         String url = getFirstSelectedJson();

         Logger.verbose(TAG, "bookmark json: " + url);

         // The list is read, extended and written back through the application object; nothing is
         // saved when no item is selected or the JSON text is empty.
         if (!TextUtils.isEmpty(url)) {
            bookmarks.add(new BookmarkEntry2(title, url));
            ((TwonkyBeamApplication) BeamTagActivity.this.getApplication()).setVideoBookmarks(bookmarks);
         } else {
            Logger.warn(TAG, "JSON data for the video bookmark is empty, not saving..");
         }
      }

      @Override
      public void cancelAdd(int id, String text) {
      }

      @Override
      public void deleteBookmark(int id, String text) {
      }

      @Override
      public void editBookmark(int id, String text1, String text2) {
      }
   };

   /**
    * Clears every selection and redraws the grid, but only when there are several items; a lone
    * item keeps the selection that showSingleState gave it. The buttons are refreshed in both
    * cases.
    */
   public void resetSelection() {
      if (items.size() > 1) {
         selectAll(false);

         if (mGridView != null) {
            mGridView.invalidateViews();
         }
      }

      refreshSelectionUi();
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      Logger.verbose(TAG, "onCreate()");
      super.onCreate(savedInstanceState);

      setContentView(R.layout.beamtag_view);
      setupTitleBar(R.string.uc4_screen_title);

      // A missing or empty payload is only logged; parseBeamTagObjects then leaves items empty and
      // the empty state is shown.
      json = getIntent().getStringExtra("com.pv.twonkybeam.EXTRA_BEAMTAG_JSON");

      if (TextUtils.isEmpty(json))
         Logger.verbose(TAG, "onCreate(): empty JSON data.");
      else
         Logger.verbose(TAG, "onCreate(): JSON: " + json);

      // Read before parsing because parseBeamTagObjects may start a fetch that needs this prefix.
      mNodeServiceUrl = getResources().getString(R.string.node_service_url_prefix);

      // Parsing fills items synchronously; any metadata fetch it starts reports later through
      // onSuccess, which re-renders the screen.
      parseBeamTagObjects();
      mBookmarkButton = (LinearLayout) findViewById(R.id.btn_beamtag_bookmark_container);

      // Zero items hide both containers and disable the buttons, two or more show the grid, and
      // exactly one shows the detail view.
      if (items.isEmpty()) {
         stopPlayback();
      } else {
         if (items.size() > 1)
            showMultipleState();
         else
            showSingleState();
      }

      setUpNaviBar();
   }

   /**
    * Parses the payload afresh on each call and returns the first item whose URL equals the given
    * one exactly. It returns null when either argument is null, when the payload cannot be parsed,
    * or when nothing matches.
    */
   public static BeamTagObject findItemByUrl(final String json, final String url) {
      if (url != null && json != null) {
         List<BeamTagObject> items = parseBeamTagObjectList(json);
         if (items != null && !items.isEmpty()) {
            Iterator<BeamTagObject> it = items.iterator();
            while (it.hasNext()) {
               BeamTagObject item = it.next();
               if (item != null) {
                  if (url.equals(item.getUrl())) {
                     return item;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Puts the screen in its empty state: both containers hidden, and the bookmark, beam and queue
    * buttons disabled. onSuccess also uses it when the item list ends up empty.
    */
   private void stopPlayback() {
      Logger.verbose(TAG, "populateEmpty()");
      
      setMultiContainerVisible(false);
      setSingleContainerVisible(false);

      updateBookmarkButton(false);
      updateBeamButtons(false);
   }

   /**
    * Shows the grid and wires its tap listener and the select button. The adapter is created once
    * and reused if this runs again, while the tap listener is replaced each time.
    * updateBeamButtons runs before the click listeners are attached because that is where
    * mBeamButton and mQueueButton are first looked up.
    */
   private void showMultipleState() {
      Logger.verbose(TAG, "populateMulti()");

      if (items == null || items.size() == 0) {
         Logger.error(TAG, "populateMulti(), no items, exiting Activity");
         finish();
      }

      setMultiContainerVisible(true);
      setSingleContainerVisible(false);

      mGridView = (GridView) findViewById(R.id.beamtag_multi_grid);
      if (mAdapter == null) {
         mAdapter = new ItemAdapter(this);
         mGridView.setAdapter(mAdapter);
      }
      
      mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            Logger.verbose(TAG, "onItemClick(): " + position);

            // When an item is selected, play-now items are exclusive: if the tapped item is
            // play-now, or the earliest selected item is, every selection is cleared first.
            // Example: with items 0 and 2 selected, tapping play-now item 3 leaves [3], and
            // tapping item 1 after that clears it again and leaves [1].
            if (!items.get(position).selected) {
                boolean currentPlayNow = false;

               if (selectedPositions.size() > 0) {
                 // The first entry of selectedPositions is the earliest pick still selected; a
                 // stale index is caught and treated as not play-now.
                 int previousPosition = selectedPositions.get(0).intValue();

                 try {
                   currentPlayNow = items.get(previousPosition).isPlayNow();
                 } catch (IndexOutOfBoundsException ignored) {
                   Logger.warn(TAG, "onItemClick(): previous item not found");
                 }
               }
               
                if (items.get(position).isPlayNow() || currentPlayNow) {
                    selectAll(false);
                }
               // Deselecting removes the Integer by value, not the element at that index, so the
               // entry for this position is what goes.
               selectedPositions.add(Integer.valueOf(position));
            } else {
               selectedPositions.remove(Integer.valueOf(position));
            }
            // Flips the flag in both branches; after selectAll(false) has cleared it, the tapped
            // item ends up selected.
            items.get(position).selected = !items.get(position).selected;

            if (mGridView != null)
               mGridView.invalidateViews();

            refreshSelectionUi();
         }
      });

      updateBookmarkButton(false);
      updateBeamButtons(false);
      mBeamButton.setOnClickListener(clickListener);
      mQueueButton.setOnClickListener(clickListener);

      mSelectAllLabel = getResources().getString(R.string.btn_beamtag_multi_select_all);
      mDeselectAllLabel = getResources().getString(R.string.btn_beamtag_multi_deselect_all);

      // With a play-now item present the button starts on the deselect label, since select-all is
      // not offered in that case.
      updateSelectAllButton(!playNowFound);

      mSelectButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            // Selects everything only when nothing is selected and no play-now item exists; any
            // other press clears the selection.
            if (countSelected() == 0 && !playNowFound)
               selectAll(true);
            else
               selectAll(false);

            if (mGridView != null)
               mGridView.invalidateViews();

            refreshSelectionUi();
         }
      });
   }

   /**
    * Fills the detail view from the only item, marks it selected and resets selectedPositions to
    * just index 0 so the beam and queue buttons send it. onSuccess calls this again after a
    * resolved entry replaces the item, which rewrites every non-empty field.
    */
   private void showSingleState() {
      Logger.verbose(TAG, "populateSingle()");

      if (items == null || items.size() == 0) {
         Logger.error(TAG, "populateSingle(), no items, exiting Activity");
         finish();
         return;
      }

      setMultiContainerVisible(false);
      setSingleContainerVisible(true);

      BeamTagObject item = items.get(0);
      item.selected = true;

      Logger.verbose(TAG, "populateSingle(): title: " + item.getTitle());
      Logger.verbose(TAG, "populateSingle(): url: " + item.getUrl());
      Logger.verbose(TAG, "populateSingle(): thumb: " + item.getThumbnailUrl());

      if (!TextUtils.isEmpty(item.getTitle())) {
         TextView title = (TextView) findViewById(R.id.beamtag_single_video_text_overlay);
         title.setText(item.getTitle());
      }

      if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
         View overlayContainer = findViewById(R.id.beamtag_single_video_overlay_container);

         ViewGroup.LayoutParams params = overlayContainer.getLayoutParams();

         Logger.verbose(TAG, "" + params.width);
         Logger.verbose(TAG, "" + params.height);

         // The thumbnail is requested as a square sized to the larger layout dimension and then
         // centre-cropped; for example, width 320 and height 180 give a request of 320 by 320.
         int maxDim = maxDimension(findViewById(R.id.beamtag_single_video_overlay_container).getLayoutParams());

         final ImageView image = (ImageView) findViewById(R.id.beamtag_single_video_thumb);

         Logger.verbose(TAG, "maxDim: " + maxDim);

         TwonkyBeamApplication.picasso.load(items.get(0).getThumbnailUrl()).resize(maxDim, maxDim).centerCrop().into(image);
      }

      if (!TextUtils.isEmpty(item.getDescription())) {
         TextView description = (TextView) findViewById(R.id.beamtag_single_video_description);
         // Html.fromHtml parses the description as markup, and toString keeps only its text,
         // dropping the tags.
         description.setText(Html.fromHtml(item.getDescription()).toString());
      }

      if (!TextUtils.isEmpty(item.getDuration())) {
         TextView duration = (TextView) findViewById(R.id.beamtag_single_video_duration_overlay);
         duration.setText(item.getDuration());
      }

      // Bookmarking is enabled only when hasValidData reports false for the item.
      if (!hasValidData(items.get(0))) {
         updateBookmarkButton(true);
      } else {
         updateBookmarkButton(false);
      }

      selectedPositions.clear();
      selectedPositions.add(0);
      
      updateBeamButtons(true);
      mBeamButton.setOnClickListener(clickListener);
      mQueueButton.setOnClickListener(clickListener);
   }

   /**
    * Enables or disables both buttons and picks which one is visible. The queue button replaces
    * the beam button when the player queue already holds items and accepts a BeamInfo built from
    * the item list. The views are looked up lazily, and this is where the fields are first set.
    */
   private void updateBeamButtons(boolean enabled) {
      if (mBeamButton == null || mQueueButton == null) {
        mBeamButton = (ImageButton)findViewById(R.id.btn_beamtag_beam);
        mQueueButton = (TextView)findViewById(R.id.btn_beamtag_queue);
      }

      if (mBeamButton != null)
        mBeamButton.setEnabled(enabled);

      if (mQueueButton != null)
        mQueueButton.setEnabled(enabled);

      // With a null queue, an empty queue or no items, additionAllowed stays false and the beam
      // button is shown.
      PlayQueue q = BeamPlaybackManager.getInstance().getPlayerQueue();

      boolean additionAllowed = false;

      // the queue check needs an item to append
      if (q != null && !items.isEmpty())
      {
        // The check uses the list's first item, whatever is currently selected.
        BeamInfo beamItem = BeamInfoFactory.createBeamInfoFromTag(items.get(0));
         if (q.getCount() > 0) {
         additionAllowed = q.canAppend(beamItem);
      }
      }

      if (additionAllowed)
      {
        if (mBeamButton != null)
          mBeamButton.setVisibility(View.GONE);

        if (mQueueButton != null)
          mQueueButton.setVisibility(View.VISIBLE);
      }
      else
      {
        if (mBeamButton != null)
          mBeamButton.setVisibility(View.VISIBLE);

        if (mQueueButton != null)
          mQueueButton.setVisibility(View.GONE);
      }
   }

   /**
    * The flag sets the enabled state of the container and all its children, not their visibility.
    * A click listener is attached when enabling; disabling leaves the earlier listener in place,
    * and the disabled views do not perform clicks.
    */
   private void updateBookmarkButton(boolean visible) {
      if (mBookmarkButton == null)
         mBookmarkButton = (LinearLayout) findViewById(R.id.btn_beamtag_bookmark_container);

      if (mBookmarkButton != null) {
         setEnabledRecursive(mBookmarkButton, visible);

         if (visible) {
            mBookmarkButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(final View v) {
                  Logger.verbose(TAG, "mBookmarkButton.onClick()");
                  String title = getFirstSelectedTitle();
                  BookmarksDialogFragment dlg =
                      new BookmarksDialogFragment(BookmarksDialogFragment.BookmarksDialogType.ADD_VIDEO_BOOKMARK, 0, title, bookmarkListener);
                  dlg.show(getSupportFragmentManager(), BookmarksDialogFragment.TAG);
               }
            });
         }
      }
   }

   /**
    * With one item its title is returned whether or not it is flagged. With several, the first
    * flagged item in list order is used, which can differ from the tap order kept in
    * selectedPositions. Returns null when none is flagged or the list is empty.
    */
   private String getFirstSelectedTitle() {
      if (items.size() == 1) {
         return items.get(0).getTitle();
      } else if (items.size() > 1) {
         Iterator<BeamTagObject> it = items.iterator();
         while (it.hasNext()) {
            BeamTagObject item = it.next();
            if (item.selected) {
               return item.getTitle();
            }
         }
      }
      return null;
   }

   /**
    * Uses the same selection rule as getFirstSelectedTitle and returns the item's source JSON
    * object as text.
    */
   private String getFirstSelectedJson() {
      if (items.size() == 1) {
         return items.get(0).getJson().toString();
      } else if (items.size() > 1) {
         Iterator<BeamTagObject> it = items.iterator();
         while (it.hasNext()) {
            BeamTagObject item = it.next();
            if (item.selected) {
               return item.getJson().toString();
            }
         }
      }
      return null;
   }

   /**
    * True shows the select-all label and false the deselect-all label; the button is looked up
    * lazily.
    */
   private void updateSelectAllButton(boolean selectAll) {
      if (mSelectButton == null)
         mSelectButton = (Button) findViewById(R.id.beamtag_multi_btn_select);
      if (mSelectButton != null) {
         if (selectAll) {
            mSelectButton.setText(mSelectAllLabel);
         } else {
            mSelectButton.setText(mDeselectAllLabel);
         }
      }
   }

   /**
    * Derives every button state from the number of flagged items. With none, beaming and
    * bookmarking are off. With exactly one, bookmarking follows hasValidData for the item at
    * selectedPositions[0], which relies on that list matching the flags. With two or more, beaming
    * is on and bookmarking is off.
    */
   private void refreshSelectionUi() {
      switch (countSelected()) {
         case 0:
            updateBeamButtons(false);
            updateBookmarkButton(false);

            updateSelectAllButton(!playNowFound);
            break;
         case 1:
            updateBeamButtons(true);
            if (!hasValidData(items.get(selectedPositions.get(0)))) {
               updateBookmarkButton(true);
            } else {
               updateBookmarkButton(false);
            }

            updateSelectAllButton(false);
            break;
         default:
            updateBeamButtons(true);
            updateBookmarkButton(false);

            updateSelectAllButton(false);
            break;
      }

   }

   /**
    * Applies the enabled state to the view and then, depth first, to every descendant, so a
    * container of labels and icons changes state as a whole.
    */
   private void setEnabledRecursive(final View view, final boolean enabled) {
      view.setEnabled(enabled);

      if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;

         for (int idx = 0; idx < group.getChildCount(); idx++) {
            setEnabledRecursive(group.getChildAt(idx), enabled);
         }
      }
   }

   /**
    * Both container helpers look the view up on each call and switch between VISIBLE and GONE, so
    * a hidden container takes no layout space.
    */
   private void setSingleContainerVisible(final boolean visible) {
      View container = findViewById(R.id.beamtag_singlevideo_container);

      if (visible) {
         container.setVisibility(View.VISIBLE);
      } else {
         container.setVisibility(View.GONE);
      }
   }

   private void setMultiContainerVisible(final boolean visible) {
      View container = findViewById(R.id.beamtag_multivideo_container);

      if (visible) {
         container.setVisibility(View.VISIBLE);
      } else {
         container.setVisibility(View.GONE);
      }
   }

   /**
    * Fills items from the payload and queues resolve requests. The payload must hold a url string
    * and an items array; a missing key throws JSONException, which is logged and leaves whatever
    * was parsed so far. Items without a URL are dropped, an empty title is replaced by the URL,
    * and a play-now item sets playNowFound.
    */
   private void parseBeamTagObjects() {
      Logger.verbose(TAG, "parseBeamTagObjects()");

      if (!TextUtils.isEmpty(json)) {
         Collection<VideoUrlFetcher.FetchItem> fetchItems = new ArrayList<VideoUrlFetcher.FetchItem>();

         try {
           JSONObject collection = new JSONObject(json);
           // Page URL of the whole payload, compared with each item's URL in needsResolve.
           String providerUrl = collection.getString("url");

           Logger.verbose(TAG, "sourceUrl: " + providerUrl);
           
           JSONArray jsonArray = collection.getJSONArray("items");

            if (jsonArray == null)
               return;

            for (int itemIndex = 0; itemIndex < jsonArray.length(); itemIndex++) {
               JSONObject jsonObject = jsonArray.getJSONObject(itemIndex);
               if (jsonObject != null) {
                  BeamTagObject item = BeamTagObject.fromJson(jsonObject);

                  if (item != null && BeamTagObject.isValid(item)) {

                     if (item.isPlayNow()) {
                        playNowFound = true;
                     }

                     if (TextUtils.isEmpty(item.getTitle()))
                        item.setTitle(item.getUrl());

                     items.add(item);
                  }

                  // needsResolve is false for a null item or one with no URL, so only an item that
                  // was just added can be queued, and items.size() - 1 is then its index.
                  if (needsResolve(providerUrl, item)) {
                     // The fetch key is the item's index in items, which onSuccess uses to place
                     // the result.
                     fetchItems.add(new VideoUrlFetcher.FetchItem(items.size() - 1, item.getUrl()));
                  }
               }
            }
          } catch (JSONException e) {
             Logger.error(TAG, "Error parsing beamtag json: " + e.getMessage());
            e.printStackTrace();
          }

         // One fetcher handles all queued items; nothing is fetched when every item is complete,
         // not a video, or hosted where the page is.
         if (fetchItems != null && fetchItems.size() > 0) {
           tagDataProcessor = new VideoUrlFetcher(mNodeServiceUrl);
           tagDataProcessor.fetch(fetchItems, this);
        }
      }
   }

  /**
   * Decides whether an item's metadata must be fetched. The provider and item URLs must both
   * normalize to non-empty text; then the item must be incomplete, of type VIDEO, and its
   * normalized URL must not contain the provider's. Example: a video without a duration on another
   * site is resolved, while the same item on the page's own site is not.
   */
  private boolean needsResolve(final String providerUrl, final BeamTagObject item) {
    if (TextUtils.isEmpty(providerUrl) ||
        item == null ||
        TextUtils.isEmpty(item.getUrl())) {
      return false;
    }

    final String providerHost = Strings.normalize(providerUrl);
    if (TextUtils.isEmpty(providerHost)) {
      return false;
    }

    final String itemHost = Strings.normalize(item.getUrl());
    if (TextUtils.isEmpty(itemHost)) {
      return false;
    }

      if (!BeamTagObject.isComplete(item) &&
          itemHost.indexOf(providerHost) == -1 &&
          item.getType() == BeamTagObject.OBJECT_TYPE.VIDEO) {
         return true;
      }

    return false;
  }

   /**
    * Static variant used by findItemByUrl: the top-level url is not required, no fetch is started
    * and play-now is not tracked. Returns null for an empty payload or for any parse error, even
    * one after some items parsed, because the list is assigned only once the loop completes.
    */
   public static List<BeamTagObject> parseBeamTagObjectList(String json) {
      List<BeamTagObject> items = null;

      Logger.verbose(BeamTagActivity.TAG, "parseBeamTagObjects(json=" + json + ")");

      if (!TextUtils.isEmpty(json)) {
         try {
            JSONObject collection = new JSONObject(json);

            JSONArray jsonArray = collection.getJSONArray("items");

            if (jsonArray == null)
               return null;

            List<BeamTagObject> parsedItems = new ArrayList<BeamTagObject>();

            for (int itemIndex = 0; itemIndex < jsonArray.length(); itemIndex++) {
               JSONObject jsonObject = jsonArray.getJSONObject(itemIndex);
               if (jsonObject != null) {
                  BeamTagObject item = BeamTagObject.fromJson(jsonObject);

                  if (item != null && BeamTagObject.isValid(item)) {

                     if (TextUtils.isEmpty(item.getTitle()))
                        item.setTitle(item.getUrl());

                     parsedItems.add(item);
                  }
               }
            }

            items = parsedItems;

         } catch (JSONException e) {
            Logger.error(BeamTagActivity.TAG, "Error parsing beamtag json: " + e.getMessage());
            e.printStackTrace();
         }
      }

      return items;
   }

   /**
    * Binds items to grid cells, and each position doubles as the item ID. The highlight colour is
    * read once in the constructor.
    */
   private class ItemAdapter extends BaseAdapter {

      private final Activity activity;
      private final int selectedColor;

      public ItemAdapter(final Activity activityReferent) {
         this.activity = activityReferent;

         this.selectedColor = this.activity.getResources().getColor(R.color.beamtag_selected_item_bkg);
      }

      @Override
      public int getCount() {
         return items.size();
      }

      @Override
      public Object getItem(final int position) {
         return items.get(position);
      }

      @Override
      public long getItemId(final int position) {
         return position;
      }

      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
         View view = convertView;
         BeamTagObject item = items.get(position);

         if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.beamtag_grid_item, parent, false);
         }

         if (!TextUtils.isEmpty(item.getTitle())) {
            TextView title = (TextView) view.findViewById(R.id.beamtag_grid_text_overlay);
            title.setText(item.getTitle());
         }

         if (!TextUtils.isEmpty(item.getDuration())) {
            TextView duration = (TextView) view.findViewById(R.id.beamtag_grid_duration_overlay);
            duration.setText(item.getDuration());
         }

         if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
            final ImageView image = (ImageView) view.findViewById(R.id.beamtag_grid_image);

            // The cell's layout params size the square thumbnail request, as in the single-item
            // view.
            final int maxDim = maxDimension(view.getLayoutParams());

            TwonkyBeamApplication.picasso.load(item.getThumbnailUrl()).resize(maxDim, maxDim).centerCrop().into(image);
         }

         // The background reflects the selected flag, so any change in selection needs
         // invalidateViews to redraw the cells.
         if (item.selected)
            view.setBackgroundColor(selectedColor);
         else
            view.setBackgroundColor(Color.TRANSPARENT);

         return view;
      }
   }

   /**
    * One entry of the payload. The activity writes selected directly and the adapter reads it;
    * json keeps the source object for bookmarks and for BeamInfoFactory.
    */
   public static class BeamTagObject {

      private String title;
      private String url;
      private String thumbnailUrl;
      private String duration;
      private String description;
      /**
       * Defaults to INVALID; the constructor replaces it with the parsed type.
       */
      private OBJECT_TYPE type = OBJECT_TYPE.INVALID;
      private JSONObject json;
      public boolean selected = false;
      private boolean playNow = false;
      private String providerUrl;

      public BeamTagObject(final String title, final String url, final String thumbnailUrl, final String duration, final String description, final String type, final JSONObject json, final boolean playNow, final String providerUrl) {
         setTitle(title);
         setUrl(url);
         setThumbnailUrl(thumbnailUrl);
         setDuration(duration);
         setDescription(description);
         setType(parseType(type));
         setJson(json);
         setPlayNow(playNow);
         setProviderUrl(providerUrl);
      }
      
        /**
         * Builds an item from one JSON entry, where each missing key yields a null field instead
         * of failing. Play-now is true when either data-playnow or data-play-now holds the text
         * true in any case, and a missing key parses as false. Returns null only for a null
         * argument.
         */
        public static BeamTagObject fromJson(final JSONObject jsonObject) {
            if (jsonObject == null)
                return null;

            String title = getJsonString(jsonObject, "title");
            String url = getJsonString(jsonObject, "url");
            String thumbnailUrl = getJsonString(jsonObject, "thumbnail_url");
            String duration = getJsonString(jsonObject, "duration");
            String description = getJsonString(jsonObject, "description");
            String type = getJsonString(jsonObject, "type");
            String playNowSrt = getJsonString(jsonObject, "data-play-now");
            boolean playNow1 = Boolean.parseBoolean(getJsonString(jsonObject, "data-playnow"));
            boolean playNow2 = Boolean.parseBoolean(playNowSrt);
            String providerUrl = getJsonString(jsonObject, "provider_url");

            boolean playNow = playNow1 || playNow2;

            BeamTagObject item = new BeamTagObject(title, url, thumbnailUrl, duration, description, type, jsonObject, playNow, providerUrl);

            return item;
        }

        /**
         * org.json getString throws when the key is absent, which is caught and logged; non-string
         * values such as numbers come back as their text.
         */
        private static String getJsonString(final JSONObject jsonObject, final String key) {
            String val = null;
            try {
                val = jsonObject.getString(key);
            } catch (JSONException ignored) {
                Logger.warn(TAG, "Error parsing " + key + " tag, continuing...");
            }

            return val;
        }

        /**
         * Only a non-empty URL is required; every other field may be missing.
         */
        public static boolean isValid(final BeamTagObject item) {
            return !TextUtils.isEmpty(item.getUrl());
        }

      /**
       * Complete means the URL, title, thumbnail and duration are all non-empty; description and
       * type are not checked.
       */
      public static boolean isComplete(BeamTagObject item) {
         if (!TextUtils.isEmpty(item.getUrl()) &&
             !TextUtils.isEmpty(item.getTitle()) &&
             !TextUtils.isEmpty(item.getThumbnailUrl()) &&
             !TextUtils.isEmpty(item.getDuration())) {
            return true;
         }

         return false;
      }

      public String getTitle() {
         return title;
      }

      public void setTitle(final String title) {
         this.title = title;
      }

      public String getUrl() {
         return url;
      }

      public void setUrl(final String url) {
         this.url = url;
      }
      
      public void setProviderUrl(final String providerUrl) {
         this.providerUrl = providerUrl;
      }

      public String getThumbnailUrl() {
         return thumbnailUrl;
      }

      public void setThumbnailUrl(final String thumbnailUrl) {
         this.thumbnailUrl = thumbnailUrl;
      }

      public String getDuration() {
         return duration;
      }

      public void setDuration(final String duration) {
         this.duration = duration;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(final String description) {
         this.description = description;
      }

      public OBJECT_TYPE getType() {
         return type;
      }

      public void setType(final OBJECT_TYPE type) {
         this.type = type;
      }

      /**
       * Matches video, audio or image without regard to case; empty or any other text gives
       * INVALID.
       */
      private OBJECT_TYPE parseType(final String strType) {
         if (TextUtils.isEmpty(strType)) {
            return OBJECT_TYPE.INVALID;
         }

        if (strType.equalsIgnoreCase("video")) {
          return OBJECT_TYPE.VIDEO;
        }

         if (strType.equalsIgnoreCase("audio")) {
            return OBJECT_TYPE.AUDIO;
         }

         if (strType.equalsIgnoreCase("image")) {
            return OBJECT_TYPE.IMAGE;
         }

         return OBJECT_TYPE.INVALID;
      }

      public enum OBJECT_TYPE {
         VIDEO, AUDIO, IMAGE, INVALID;

         /**
          * Maps to the SDK's object-type names, with INVALID mapping to the generic item type.
          */
         @Override
         public String toString() {
            switch (this) {
               case VIDEO:
                  return Enums.ObjectType.VIDEO.toString();
               case AUDIO:
                  return Enums.ObjectType.AUDIO.toString();
               case IMAGE:
                  return Enums.ObjectType.IMAGE.toString();
               case INVALID:
               default:
                  return Enums.ObjectType.ITEM.toString();
            }
         }

      }

      public JSONObject getJson() {
         return json;
      }

      public void setJson(final JSONObject json) {
         this.json = json;
      }

      public boolean isPlayNow() {
         return playNow;
      }

      public void setPlayNow(final boolean playNow) {
         this.playNow = playNow;
      }
   }

   @Override
   protected void onDerivedIntent(final Intent intent) {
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

      // Cancels any fetch started in onCreate; nothing in this class starts it again on resume.
      if (tagDataProcessor != null)
         tagDataProcessor.cancel();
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

   /**
    * Returns the larger of width and height from the layout params; for example, 200 by 300 gives
    * 300.
    */
   private int maxDimension(final ViewGroup.LayoutParams params) {
      int maxDim = params.width;

      if (params.width < params.height) {
         maxDim = params.height;
      }

      return maxDim;
   }

   /**
    * Counts flags rather than reading selectedPositions, so the two are expected to agree.
    */
   private int countSelected() {
      int count = 0;
      for (BeamTagObject item : items) {
         if (item.selected)
            count++;
      }

      return count;
   }

   /**
    * Clearing empties selectedPositions outright. Selecting appends only indices that are not
    * already flagged, so earlier picks keep their order and no index repeats. Example: with [2]
    * selected among four items, select-all gives [2, 0, 1, 3].
    */
   private void selectAll(final boolean selected) {
       if (!selected) {
           selectedPositions.clear();
       }
      for (int i = 0; i < items.size(); i++) {
         BeamTagObject item = items.get(i);
         if (selected && !item.selected) {
             selectedPositions.add(i);
         }
         item.selected = selected;
      }
   }

   /**
    * Builds a BeamInfo for each selected index in tap order and starts the player at the first
    * one; the flag tells the player to queue the items rather than play them now. An empty
    * selection is logged and nothing is launched.
    */
   private void beamSelectedItems(final boolean queue) {
      Logger.verbose(TAG, "beamSelectedItems");

      final ArrayList<BeamInfo> itemList = new ArrayList<BeamInfo>(countSelected());
      for (Integer index : selectedPositions) {
         itemList.add(BeamInfoFactory.createBeamInfoFromTag(items.get(index)));
      }


       if (!itemList.isEmpty()) {
           getPlayer().launchPlayerWithBeamInfo(this, itemList, 0, null, Boolean.valueOf(queue));
       } else {
           Logger.warn(TAG, "beamSelectedItems, itemList is empty!");
       }
   }

   /**
    * Shared by the beam and queue buttons, which are told apart by view ID; updateBeamButtons sets
    * both fields before this listener is attached.
    */
   private View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (v.getId() == mBeamButton.getId()) {
           beamSelectedItems(false);
        } else if (v.getId() == mQueueButton.getId()) {
           beamSelectedItems(true);
        }
      }
   };

   /**
    * The first button shows the source page favicon from the Intent, or a default icon. The
    * second, marked selected, shows the page's registrable domain, or a default title when none
    * can be derived.
    */
   private void setUpNaviBar() {
      ImageButton b1 = (ImageButton) findViewById(R.id.beamtag_wizard_navbar_button_inactive_1);
      if (b1 != null) {
         b1.setSelected(false);
         Drawable favicon = createFaviconDrawable((Bitmap) getIntent().getParcelableExtra(EXTRA_FAVICON));
         if (favicon != null) {
            b1.setImageDrawable(favicon);
         }
      }

      Button b2 = (Button) findViewById(R.id.beamtag_wizard_navbar_button_active_2);
      if (b2 != null) {
         b2.setSelected(true);

         String title = getHostName(getIntent().getStringExtra(EXTRA_BASE_URL));

         if (!TextUtils.isEmpty(title)) {
            b2.setText(title);
         } else {
            Logger.warn(TAG, "setUpNaviBar, title is null, use default string");
            b2.setText(R.string.str_dlg_beam_title);
         }
      }
   }

   /**
    * Scales the favicon to a square of 24 density-independent pixels, rounded to the nearest
    * pixel: density 2.0 gives 24 * 2.0 + 0.5 = 48.5, cast to 48. It is layered over
    * WebViewFragment.TRANSPARENT_ICON with a 1-pixel inset on every side, and its bounds are set
    * to that square. A null bitmap yields the default icon resource instead.
    */
   private Drawable createFaviconDrawable(final Bitmap faviconBitmap) {
      int iconPadding = 1;

      if (faviconBitmap == null) {
         return getResources().getDrawable(R.drawable.icon_favicon_default);
      }

      int iconSize = (int)(24 * getResources().getDisplayMetrics().density + 0.5);

      Bitmap resizedIcon = Bitmap.createScaledBitmap(faviconBitmap, iconSize, iconSize, true);

      BitmapDrawable faviconBitmapDrawable = new BitmapDrawable(getResources(), resizedIcon);
      faviconBitmapDrawable.setDither(true);
      faviconBitmapDrawable.setAntiAlias(true);
      faviconBitmapDrawable.setFilterBitmap(true);

      LayerDrawable faviconDrawable = new LayerDrawable(new Drawable[] { WebViewFragment.TRANSPARENT_ICON, faviconBitmapDrawable });

      faviconDrawable.setLayerInset(1, iconPadding, iconPadding, iconPadding, iconPadding);

      faviconDrawable.setBounds(new Rect(0, 0, iconSize, iconSize));
      return faviconDrawable;
   }

   /**
    * Uses Guava's InternetDomainName to cut the URL's host down to the domain just below its
    * public suffix, so a host like a.b.co.uk gives b.co.uk. A malformed URL, a host that is not a
    * valid domain name, or a host with no public suffix is logged and yields null.
    */
   private String getHostName(final String url) {
      String title = null;
      if (!TextUtils.isEmpty(url)) {
         try {
            URL parsedUrl = new URL(url);
            title = com.google.common.net.InternetDomainName.from(parsedUrl.getHost()).topPrivateDomain().toString();

         } catch (MalformedURLException ignored) {
            Logger.verbose(TAG, "Malformed url when parsing Internet domain name, " + ignored.getMessage());
         } catch (IllegalArgumentException ignored) {
            Logger.verbose(TAG, "Illegal argument when parsing Internet domain name, " + ignored.getMessage());
         } catch (IllegalStateException ignored) {
            Logger.verbose(TAG, "Illegal state when parsing Internet domain name, " + ignored.getMessage());
         }
      }

      return title;
   }

   /**
    * True only when the item has source JSON and BeamInfoFactory.isPlayReadyInitiator accepts it;
    * callers enable bookmarking when this is false.
    */
   private static boolean hasValidData(final BeamTagObject item) {
      if (item != null && item.getJson() != null) {
         return BeamInfoFactory.isPlayReadyInitiator(item.getJson());
      }

      return false;
   }

   /**
    * The key is the items index passed in FetchItem, and only the first object of the
    * returned array is used. With at most one item, the list is replaced outright; otherwise the
    * entry at that index is overwritten. Any insert error is logged and the list is left as it
    * was.
    */
   @Override
   public void onSuccess(final Object key, final String data) {
      Logger.verbose(TAG, "onVideoMetadataResolved: " + data);

      try {
        // An empty body or a null key returns before the refresh is posted, so the screen stays as
        // it is.
        if (TextUtils.isEmpty(data) || key == null) {
          return;
        }

        JSONArray json = new JSONArray(data);
        // isNull is true both for an explicit null and for an empty array, so an empty result
        // changes nothing.
        if (json != null && !json.isNull(0)) {
           BeamTagObject obj = BeamTagObject.fromJson(json.getJSONObject(0));
           if (obj != null) {
              if (BeamTagObject.isValid(obj)) {
                 // With a single item shown, the resolved entry replaces it and starts unselected;
                 // showSingleState then selects it again.
                 if (BeamTagActivity.this.items.size() <= 1) {
                    BeamTagActivity.this.items.clear();
                    BeamTagActivity.this.items.add(obj);
                 } else {
                    try {
                      int index = ((Integer) key).intValue();
                      // The old entry's selected flag carries over so that the grid highlight and
                      // selectedPositions stay consistent.
                      obj.selected = BeamTagActivity.this.items.get(index).selected;
                      BeamTagActivity.this.items.set(index, obj);
                   } catch (ClassCastException ex) {
                      Logger.error(TAG, "Error inserting data: " + ex.getMessage());
                    } catch (UnsupportedOperationException ex) {
                      Logger.error(TAG, "Error inserting data: " + ex.getMessage());
                    } catch (IllegalArgumentException ex) {
                      Logger.error(TAG, "Error inserting data: " + ex.getMessage());
                    } catch (IndexOutOfBoundsException ex) {
                      Logger.error(TAG, "Error inserting data: " + ex.getMessage());
                    }
                  }
               }
            }
        }

      } catch (JSONException ex) {
         Logger.error(TAG, "Error processing NODE data: " + ex.getMessage());
      }

      // The refresh is posted even when parsing failed or the entry was rejected, and it redraws
      // the grid or rebuilds the single view from the current list.
      BeamTagActivity.this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (BeamTagActivity.this.items.isEmpty()) {
               BeamTagActivity.this.stopPlayback();
            } else {
               if (BeamTagActivity.this.items.size() > 1) {
                  if (BeamTagActivity.this.mGridView != null) {
                     BeamTagActivity.this.mGridView.invalidateViews();
                  }
               } else {
                  BeamTagActivity.this.showSingleState();
               }
            }
         }
      });
   }

   /**
    * Failures are only logged, and the item keeps the data it was parsed with from the payload.
    */
   @Override
   public void onFailure(final Object key, final String message) {
      Logger.error(TAG, "onVideoError: key = " + key + ", error = " + message);
    }

   @Override
   public void onProgress(final Integer progress) {
     Logger.verbose(TAG, "onVideoProgress: " + progress);
   }

   @Override
   public void onCancelled() {
     Logger.verbose(TAG, "onTasksCancelled");
   }

   @Override
   public void onWelcomeDismissed() {
      Logger.verbose(TAG, "onTasksComplete");
   }
}
