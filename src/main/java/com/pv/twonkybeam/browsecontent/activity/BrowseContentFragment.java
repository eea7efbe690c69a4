/*
 * Shows a browsable list or grid of devices or media inside the host activity and hands the
 * browsing itself to a BrowseContentController. When the activity is created it picks the starting
 * bookmark and title, builds the shared item slots, derives a BrowseSettings from the intent and
 * arguments, and inflates the list or grid into the background container. Only after that does it
 * create or reattach the controller, because the controller is handed that list or grid view.
 * Lifecycle callbacks forward to the controller as resume, suspend and close. When the view is
 * destroyed, the current bookmark and folder title are kept in a field so the next initialisation
 * can reopen the same folder.
 */
package com.pv.twonkybeam.browsecontent.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController.ContentLayout;
import com.pv.twonkybeam.browsecontent.BrowseLevelController.SelectionMode;
import com.pv.twonkybeam.browsecontent.BrowseLevelController.ViewMode;
import com.pv.twonkybeam.browsecontent.ContentSlots;
import com.pv.twonkybeam.browsecontent.list.BrowseSettings;
import com.pv.twonkybeam.browsecontent.list.ContentInfo;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;

public class BrowseContentFragment extends LocalContentFragment {

    private static final String TAG = BrowseContentFragment.class.getSimpleName();
    /**
     * Stays null until the first initBrowseContentController call, so every method that forwards
     * to the controller checks it first.
     */
    private BrowseContentController controller;
    /**
     * Filled only by onDestroyView and read only by initBrowseContentController; it lives on this
     * instance and is never written into the framework's saved-state bundle.
     */
    private Bundle savedState;
    /**
     * Built in onActivityCreated and stays null when the activity has no intent; in that case
     * initLocalContentView inflates nothing.
     */
    private BrowseSettings config;
    /**
     * Static, so every instance shares it, and each onActivityCreated replaces it; applyViewConfig
     * copies one of its slots into the config, so it must be built first.
     */
    private static ContentSlots viewConfigs;

    public BrowseContentFragment() {
        Logger.verbose(TAG, "LocalContentFragment");
        savedState = null;
    }

    /**
     * Creates the controller on the first call; later calls reuse it and only point it at the
     * current list or grid view. getListOrGridView reads config, so config must already be set.
     */
    public void initBrowseContentController(String bo, String ti) {
        Logger.verbose(TAG, this +" initBrowseContentController() "+bo+ " "+ti);
        if(controller == null) {
            Logger.verbose(TAG, this +" initBrowseContentController(), create new BrowseContentController");
            // Controller wasn't created so create a new one now.
            controller = new BrowseContentController(this, getListOrGridView(), bo, ti, config);
        } else {
            Logger.verbose(TAG, this +" initBrowseContentController(), reinit existing BrowseContentController");
            // Controller exists, so reattach view and update browse data path.
            if (savedState != null) {
                String book = savedState.getString(BrowseMediaActivity.SERVER_BOOKMARK);
                String tit = savedState.getString(BrowseMediaActivity.SERVER_TITLE);
                if (book != null && tit != null) {
                    Logger.verbose(TAG, this +" initBrowseContentController(), reinit existing BrowseContentController with existing browse data");
                    controller.reinit(getListOrGridView(), book, tit);
                    return;
                }
            }

            controller.reinit(getListOrGridView(), bo, ti);
        }
    }

    /**
     * Inflates either the list or the grid layout into the background container, according to
     * config.contentLayout, and tells the controller class which icon set to use, with true for
     * the grid. It returns without inflating anything when config is null or the container is
     * missing, and it does nothing for any other layout value.
     */
    private void initLocalContentView() {
        Logger.verbose(TAG, this+"initLocalContentView");
        if (config == null) {
            Logger.verbose(TAG, "Config is null, returning.");
            return;
        }

        ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.local_content_background);
        if (container == null) {
            Logger.verbose(TAG, "Could not find background container, returning.");
            return;
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        if (inflater != null) {
            try {
                View newLayout = null;
                if(config.contentLayout == ContentLayout.LIST_LAYOUT) {
                    // Inflate list layout
                    Logger.verbose(TAG, "Attaching list layout.");
                    // Passing true attaches the inflated layout under the container, so it can be
                    // found later by id through the activity.
                    newLayout = inflater.inflate(R.layout.local_content_list_view, container, true);
                    BrowseContentController.initBrowseIcons(getActivity(), false);
                } else if (config.contentLayout == ContentLayout.GRID_LAYOUT) {
                    // Inflate grid layout
                    Logger.verbose(TAG, "Attaching grid layout.");
                    newLayout = inflater.inflate(R.layout.local_content_grid_view, container, true);
                    if (newLayout != null && newLayout instanceof GridView) {
                        applyGridPadding(getActivity(), (GridView) newLayout);
                    }
                    BrowseContentController.initBrowseIcons(getActivity(), true);
                }

            } catch (InflateException e) {
                Logger.error(TAG, "Error inflating layout: " + e.getMessage());
            }
        }
    }

    /**
     * Centres the grid's columns on the screen by giving the grid equal left and right padding,
     * and stretches the local_content_grid view to the full screen width. The view changes are
     * posted with runOnUiThread, which runs them at once when the caller is already on the UI
     * thread. It returns without doing anything when either argument is null.
     */
    public static void applyGridPadding(Activity activity, final GridView gridView) {
        if(gridView == null) {
            Logger.verbose(TAG, "gridView is null, returning");
            return;
        }
        if(activity == null) {
            Logger.verbose(TAG, "activity is null, returning");
            return;
        }
        // Configure grid view
        final Resources resources = activity.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The screen width is read when this method is called, so a call made after a rotation
        // picks up the new width.
        final int screenWidth = displayMetrics.widthPixels;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                float thumbWidth = resources.getDimension(R.dimen.wizard_photo_grid_thumb_width);
                float spacing = resources.getDimension(R.dimen.wizard_photo_grid_thumb_spacing);
                // Counts how many thumbnails fit across the screen, each with its spacing. For
                // example, screenWidth 1080, thumbWidth 200 and spacing 10 give floor(1080 / 210)
                // = 5 columns, then width = 210 * 5 + 10 = 1060 and pad = (1080 - 1060) / 2 = 10.
                int pictureWidthWithSpacing = (int)Math.floor(screenWidth / (thumbWidth + spacing));

                int width = Math.round((thumbWidth + spacing) * pictureWidthWithSpacing + spacing);
                int pad = (screenWidth - width) / 2;

                // The centring pad is added on the left and the right, on top of the spacing.
                // For the example that gives left 20, top 10, right 20 and bottom 10.
                gridView.setPadding(pad + (int)spacing, (int)spacing, pad + (int)spacing, (int)spacing);

                // Looked up through the activity, not through gridView. The container's width is
                // forced to the screen width so that the padding worked out above adds up to the
                // whole screen.
                View container = activity.findViewById(R.id.local_content_grid);
                if (container != null) {
                    ViewGroup.LayoutParams lp = container.getLayoutParams();
                    lp.width = screenWidth;
                    container.setLayoutParams(lp);
                    container.invalidate();
                }
            }
        });
    }




    /**
     * Decides where browsing starts. The saved instance bundle wins, then the fragment arguments,
     * then the activity's intent. A non-null saved bundle is used even when it lacks the keys, in
     * which case title and bookmark stay null and the later sources are not read.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.verbose(TAG, this +" onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        Intent intent = getActivity().getIntent();
        String title = null;
        String bookmark = null;
        // Init browse data.
        if (savedInstanceState != null) {
            // First, check for the saved instances bundle.
            title = savedInstanceState.getString(BrowseMediaActivity.SERVER_TITLE);
            bookmark = savedInstanceState.getString(BrowseMediaActivity.SERVER_BOOKMARK);

        } else if (arguments != null) {
            // Next, check arguments passed into the fragment.
            title = arguments.getString(BrowseMediaActivity.SERVER_TITLE);
            bookmark = arguments.getString(BrowseMediaActivity.SERVER_BOOKMARK);
        } else {
            // Last, check the intent that started the activity.
            title = intent.getStringExtra(BrowseMediaActivity.SERVER_TITLE);
            bookmark = intent.getStringExtra(BrowseMediaActivity.SERVER_BOOKMARK);
        }

        // The order matters. The slots must exist before createBrowseConfig copies one into the
        // config, and the list or grid must be inflated before the controller is created with it.
        createViewConfigs();
        config = createBrowseConfig(intent, arguments);
        initLocalContentView();

        Logger.info(TAG, "onActivityCreated() " + title +" "+bookmark);

        initBrowseContentController(bookmark, title);
    }

    /**
     * Works out the grid padding again for the new screen width. A list view needs no padding, so
     * it is left alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Logger.debug(TAG, this +" onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        AbsListView listOrGrid = getListOrGridView();
        if (listOrGrid != null && listOrGrid instanceof GridView) {
            applyGridPadding(getActivity(), (GridView) listOrGrid);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.verbose(TAG, this+" onCreate, savedInstanceState="+savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the fragment's own root layout without attaching it, since the framework attaches
     * the returned view. The list or grid is added to the background container later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.verbose(TAG, this+" onCreateView, savedInstanceState="+savedInstanceState);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.local_content_view, container, false);
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {

        Logger.verbose(TAG, this+ " onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        Logger.verbose(TAG, this+ " onDetach");
        super.onDetach();
    }

    /**
     * The controller is resumed on every start and suspended on every stop, so it is active only
     * while the fragment is visible.
     */
    @Override
    public void onStart() {

        Logger.verbose(TAG, this+ " onStart");
        super.onStart();
        if (controller != null) {
            controller.resume();
        }
    }

    @Override
    public void onStop() {

        Logger.verbose(TAG, this+ " onStop");
        super.onStop();

        if (controller != null) {
            controller.suspend();
        }
    }

    /**
     * Closes the controller for good; the field still points at it afterwards.
     */
    @Override
    public void onDestroy() {

        Logger.verbose(TAG, this+ " onDestroy");
        super.onDestroy();
        if (controller != null) {
            controller.close();
        }
    }

    /**
     * Runs before the parent clears the view, while the controller can still report its position.
     * A new bundle replaces any earlier one every time.
     */
    @Override
    public void onDestroyView() {

        Logger.verbose(TAG, this+ " onDestroyView");
        // Save the current browse state so it can be restored when the view is recreated.
        if (controller != null) {
            savedState = new Bundle();
            Enums.Bookmark book = controller.getCurrentBrowseBookmark();
            // With no current bookmark the bundle stays empty, so initBrowseContentController
            // falls back to the values it is passed.
            if (book != null) {
                savedState.putString(BrowseMediaActivity.SERVER_BOOKMARK, book.toString());
                savedState.putString(BrowseMediaActivity.SERVER_TITLE, controller.getCurrentFolderName());
            }
        }
        super.onDestroyView();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        Logger.verbose(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads config.contentLayout, so config must be non-null here. Any layout other than the list
     * looks for the grid id. It returns null when the view is missing or is not an AbsListView.
     */
    private AbsListView getListOrGridView() {

        View list = null;
        if (config.contentLayout == ContentLayout.LIST_LAYOUT) {
            list = getActivity().findViewById(R.id.local_content_list);
        } else {
            list = getActivity().findViewById(R.id.local_content_grid);
        }

        if (list != null && list instanceof AbsListView) {
            return (AbsListView) list;
        } else {
            return null;
        }
    }

    /**
     * Looked up through the host activity, so it needs the fragment to be attached.
     */
    public View getContentView() {

        return getActivity().findViewById(R.id.local_content_view);
    }

    /**
     * Searches for the spinner only inside the background container. It returns null when the
     * container or the spinner is missing.
     */
    public View getLoadingSpinner() {

        ViewGroup parent = (ViewGroup) getActivity().findViewById(R.id.local_content_background);
        if (parent == null) {
            Logger.verbose(TAG, "Could not find background container, returning.");
            return null;
        }

        return parent.findViewById(R.id.loading_spinner);
    }

    public BrowseContentController getController() {
        return controller;
    }

    /**
     * Returns whatever the controller's goBack returns, and false when there is no controller yet.
     */
    @Override
    public boolean isSelectable() {

        return (controller != null) ? controller.goBack() : false;
    }

    /**
     * Returns whatever the controller's clearSelection returns, and false when there is no
     * controller.
     */
    @Override
    public boolean isEditable() {

        return (controller != null) ? controller.clearSelection() : false;
    }

    /**
     * Both this method and clearContent do nothing until the controller exists; they map to the
     * controller's show and hide of the current view.
     */
    @Override
    public void refreshContent() {

        if (controller != null) {
            controller.showCurrentView();
        }
    }

    @Override
    public void clearContent() {

        if (controller != null) {
            controller.hideCurrentView();
        }
    }

    /**
     * Builds the browse settings from the integer extras, then attaches the matching item slot. It
     * returns null only when intent is null.
     */
    private BrowseSettings createBrowseConfig(Intent intent, Bundle arguments) {
        BrowseSettings config = null;
        if (intent != null) {
            int contentSelectionType = intent.getIntExtra("wizard_content_selection_key", 0);

            // -1 is used to mark "not given in the arguments", so a layout type in the arguments
            // overrides the intent. If neither has it, the intent default of 0 selects the list.
            int contentLayoutType = -1;
            if (arguments != null) {
                contentLayoutType = arguments.getInt("wizard_content_layout_key", -1);
            }

            if (contentLayoutType == -1) {
                contentLayoutType = intent.getIntExtra("wizard_content_layout_key", 0);
            }
            int actionType = intent.getIntExtra("wizard_action_type_key", 0);

            ViewMode viewMode = ViewMode.SERVERS;
            // Any action type outside 0 to 4 keeps the SERVERS default.
            switch (actionType) {
                case 0:
                    viewMode = ViewMode.SERVERS;
                    break;
                case 1:
                    viewMode = ViewMode.RENDERERS;
                    break;
                case 2:
                    viewMode = ViewMode.DOWNLOAD;
                    break;
                case 3:
                    viewMode = ViewMode.CONTENT;
                    break;
                case 4:
                    viewMode = ViewMode.LOCAL_CONTENT;
                    break;
            }

            // Only the value 1 selects the grid and only the value 1 selects multi-select; every
            // other value, 0 included, gives list and single-select.
            ContentLayout contentLayout = ContentLayout.LIST_LAYOUT;
            if (contentLayoutType == 1) {
                contentLayout = ContentLayout.GRID_LAYOUT;
            }

            SelectionMode selectionMode = SelectionMode.SINGLE_SELECT;
            if (contentSelectionType == 1) {
                selectionMode = SelectionMode.MULTI_SELECT;
            }

            config = new BrowseSettings(viewMode, contentLayout, selectionMode);
            applyViewConfig(config);
        }
        return config;
    }

    /**
     * Chooses the slot by layout, then view mode. In both layouts SERVERS uses primary and
     * RENDERERS uses secondary. Every other grid mode uses senary. A list uses quaternary for
     * DOWNLOAD, quinary for LOCAL_CONTENT and tertiary for the rest, such as CONTENT. For example,
     * action type 2 with layout 0 gives quaternary, and with layout 1 gives senary.
     */
    private void applyViewConfig(BrowseSettings config) {
        if (config != null) {
            if (config.contentLayout == ContentLayout.GRID_LAYOUT) {
                // Both selection branches here assign the same slots, so for the grid only the
                // view mode decides.
                if (config.selectionMode == SelectionMode.MULTI_SELECT) {
                    if (config.viewMode == ViewMode.SERVERS) {
                        config.contentInfo = viewConfigs.primary;
                    } else if (config.viewMode == ViewMode.RENDERERS) {
                        config.contentInfo = viewConfigs.secondary;
                    } else {
                        config.contentInfo = viewConfigs.senary;
                    }
                } else {
                    if (config.viewMode == ViewMode.SERVERS) {
                        config.contentInfo = viewConfigs.primary;
                    } else if (config.viewMode == ViewMode.RENDERERS) {
                        config.contentInfo = viewConfigs.secondary;
                    } else {
                        config.contentInfo = viewConfigs.senary;
                    }
                }
            } else {
                // As with the grid, single- and multi-select map each view mode to the same slot.
                if (config.selectionMode == SelectionMode.MULTI_SELECT) {
                    if (config.viewMode == ViewMode.SERVERS) {
                        config.contentInfo = viewConfigs.primary;
                    } else if (config.viewMode == ViewMode.RENDERERS) {
                        config.contentInfo = viewConfigs.secondary;
                    } else if (config.viewMode == ViewMode.DOWNLOAD) {
                        config.contentInfo = viewConfigs.quaternary;
                    } else if (config.viewMode == ViewMode.LOCAL_CONTENT) {
                        config.contentInfo = viewConfigs.quinary;
                    } else {
                        config.contentInfo = viewConfigs.tertiary;
                    }
                } else {
                    if (config.viewMode == BrowseLevelController.ViewMode.SERVERS) {
                        config.contentInfo = viewConfigs.primary;
                    } else if (config.viewMode == BrowseLevelController.ViewMode.RENDERERS) {
                        config.contentInfo = viewConfigs.secondary;
                    } else if (config.viewMode == BrowseLevelController.ViewMode.DOWNLOAD) {
                        config.contentInfo = viewConfigs.quaternary;
                    } else if (config.viewMode == ViewMode.LOCAL_CONTENT) {
                        config.contentInfo = viewConfigs.quinary;
                    } else {
                        config.contentInfo = viewConfigs.tertiary;
                    }
                }
            }
        }
    }

    /**
     * Builds all six slots anew from the current activity's resources, so it needs an attached
     * activity and reads strings in the current locale. Each slot names its item layout and view
     * ids, four label strings, and an origin point taken from thumbnail dimensions in pixels.
     */
    private void createViewConfigs() {
        viewConfigs = new ContentSlots();
        // Default device item.
        viewConfigs.primary = new ContentInfo(R.layout.wizard_devices_list_item, R.id.wizard_list_device_icon, R.id.wizard_list_device_title, 0,0);
        // The four labels are read one by one from string resources. The device slots use the
        // discovery error string as their last label.
        viewConfigs.primary.setLabels(getActivity().getString(R.string.local_proxy_renderer_name), getActivity().getString(R.string.renderersTitle), getActivity().getString(R.string.str_msg_no_network_devices_found), getActivity().getString(R.string.browse_server_discovery_error));
        viewConfigs.primary.origin = new Point(getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_width), getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_height));
        viewConfigs.primary.setSize(0, R.id.wizard_list_device_dtcp_ctrl);

        // Default device item.
        viewConfigs.secondary = new ContentInfo(R.layout.wizard_devices_list_item, R.id.wizard_list_device_icon, R.id.wizard_list_device_title, 0, 0);
        viewConfigs.secondary.setLabels(getActivity().getString(R.string.local_proxy_renderer_name), getActivity().getString(R.string.renderersTitle), getActivity().getString(R.string.str_msg_no_network_devices_found), getActivity().getString(R.string.browse_server_discovery_error));
        viewConfigs.secondary.origin = new Point(getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_width), getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_height));
        viewConfigs.secondary.setSize(0, R.id.wizard_list_device_dtcp_ctrl);

        // Default content list item.
        viewConfigs.tertiary = new ContentInfo(R.layout.wizard_media_list_item, R.id.media_list_item_thumb, R.id.media_list_item_media_title, R.id.media_list_item_metadata_container, R.id.media_list_item_metadata_view_switcher);
        viewConfigs.tertiary.setPadding(R.id.media_list_item_metadata_vs, R.id.media_list_item_duration, R.id.media_list_item_channel_artist, R.id.media_list_item_date, 0, 0, 0);
        viewConfigs.tertiary.setSize(0, R.id.media_list_item_metadata_container);
        viewConfigs.tertiary.setMargins(R.id.media_list_item_metadata_loading_vs, R.id.media_list_item_progress_indicator, R.id.media_list_item_progress_text);
        // The tertiary and quaternary media slots use the browse server error string as their last
        // label; the other slots use the discovery error string.
        viewConfigs.tertiary.setLabels(getActivity().getString(R.string.local_proxy_renderer_name), getActivity().getString(R.string.renderersTitle), getActivity().getString(R.string.no_media_found), getActivity().getString(R.string.browse_server_error));
        viewConfigs.tertiary.origin = new Point(getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_width), getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_height));

        // Same shape as tertiary but with the download layout's ids. It passes 0 where tertiary
        // passes its channel or artist id.
        viewConfigs.quaternary = new ContentInfo(R.layout.wizard_media_list_item_download, R.id.media_list_item_dl_thumb, R.id.media_list_item_dl_media_title, R.id.media_list_item_dl_metadata_container, R.id.media_list_item_dl_metadata_view_switcher);
        viewConfigs.quaternary.setPadding(R.id.media_list_item_dl_metadata_vs, R.id.media_list_item_dl_duration, 0, R.id.media_list_item_dl_date, 0, 0, 0);
        viewConfigs.quaternary.setSize(0, R.id.media_list_item_dl_metadata_container);
        viewConfigs.quaternary.setMargins(R.id.media_list_item_dl_metadata_loading_vs, R.id.media_list_item_dl_progress_indicator, R.id.media_list_item_dl_progress_text);
        viewConfigs.quaternary.setLabels(getActivity().getString(R.string.local_proxy_renderer_name), getActivity().getString(R.string.renderersTitle), getActivity().getString(R.string.no_media_found), getActivity().getString(R.string.browse_server_error));
        viewConfigs.quaternary.origin = new Point(getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_width), getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_height));

        // Local media slot: uses the same setup as the download slot, with the lc layout's ids.
        viewConfigs.quinary = new ContentInfo(R.layout.wizard_media_list_item_this_device, R.id.media_list_item_lc_thumb, R.id.media_list_item_lc_media_title, R.id.media_list_item_lc_metadata_container, R.id.media_list_item_lc_metadata_view_switcher);
        viewConfigs.quinary.setPadding(R.id.media_list_item_lc_metadata_vs, R.id.media_list_item_lc_duration, 0, R.id.media_list_item_lc_date, 0, 0, 0);
        viewConfigs.quinary.setSize(0, R.id.media_list_item_lc_metadata_container);
        viewConfigs.quinary.setMargins(R.id.media_list_item_lc_metadata_loading_vs, R.id.media_list_item_lc_progress_indicator, R.id.media_list_item_lc_progress_text);
        viewConfigs.quinary.setLabels(getActivity().getString(R.string.local_proxy_renderer_name), getActivity().getString(R.string.renderersTitle), getActivity().getString(R.string.no_media_found), getActivity().getString(R.string.browse_server_discovery_error));
        viewConfigs.quinary.origin = new Point(getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_width), getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_height));

        // The grid slot passes 0 for its fifth id and zeros to setPadding, setSize and setMargins.
        viewConfigs.senary = new ContentInfo(R.layout.wizard_media_grid_item, R.id.media_grid_item_lc_thumb, R.id.media_grid_item_media_title, R.id.media_grid_item_lc, 0);
        viewConfigs.senary.setPadding(0, 0, 0, 0, 0, 0, 0);
        viewConfigs.senary.setSize(0, 0);
        viewConfigs.senary.setMargins(0, 0, 0);
        viewConfigs.senary.setLabels(getActivity().getString(R.string.local_proxy_renderer_name), getActivity().getString(R.string.renderersTitle), getActivity().getString(R.string.no_media_found), getActivity().getString(R.string.browse_server_discovery_error));
        // Unlike the list slots, the origin comes from the photo grid thumbnail size, the same
        // width applyGridPadding uses.
        viewConfigs.senary.origin = new Point(getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_photo_grid_thumb_width), getActivity().getResources().getDimensionPixelSize(R.dimen.wizard_photo_grid_thumb_height));
    }

    /**
     * The spinner is shown while editMode is true and set to GONE otherwise, so it takes no layout
     * space. Nothing happens when the spinner cannot be found.
     */
    @Override
    public void setEditMode(boolean editMode) {

        View spinner = getLoadingSpinner();
        if (spinner != null) {
            spinner.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }
    }

}
