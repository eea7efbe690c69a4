/*
 * A dialog lists network media servers that pass a filter for DTCP-capable models, and reports the
 * chosen server's base URL to one registered listener before closing. onCreateDialog builds the
 * untitled, transparent dialog; onCreateView inflates the list and calls loadServerList, which
 * builds an SDK filter and a managed list that reports selections back through the listener field.
 * The static isCompatibleServer applies similar criteria with matchesDevice to the SDK's current
 * server cursor.
 */
package com.pv.twonkybeam;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ManagedList;

import java.util.Locale;

public class WizardDownload3BoxFragment extends DialogFragment {

    public static final String TAG = WizardDownload3BoxFragment.class.getSimpleName();
    private Dialog dialog;
    private AbsListView serverList;
    private ManagedList managedList;

    /**
     * Of these callbacks only onItemSelected acts on the dialog; the others only log or do
     * nothing.
     */
    private final ManagedList.ManagedListListener listener = new ManagedList.ManagedListListener() {

        @Override
        public void onCreateContextMenu ( final ManagedList list, final ContextMenu menu,
                                          final ListItem item ) {
            // this implementation does nothing.
        }

        @Override
        public void onItemSelected(final ManagedList list,
                                   final com.pv.twonkysdk.list.ListItem item) {
            if (item != null) {
                Log.i(TAG, "Device item clicked [" + item.getProperty(Metadata.OBJECTTYPE) + "]: " + item);
                if ( serverListener != null ){
                    // BASEURL is trimmed before it is handed on, so surrounding whitespace in the
                    // reported value never reaches the caller. The dialog is dismissed even when
                    // no server listener is set.
                    serverListener.onServerSelected(item.getProperty(Metadata.BASEURL).trim());
                }
                // The dialog field is assigned in onCreateDialog(), which must have run first.
                dialog.dismiss();
            }
        }

        @Override
        public void onPositionChanged(ManagedList list, int totalItemCount) {
        }

        @Override
        public void onRefresh(ManagedList list) {
        }

        @Override
        public void onLoadFinished(ManagedList list) {
            Log.v(TAG, "onReady");
        }

        @Override
        public void onLoadStarted(ManagedList list) {
            Log.v(TAG, "onLoading");
        }

        @Override
        public void onError(ManagedList list, Throwable error) {
        }

        // This path only logs; picking a server is handled by onItemSelected.
        @Override
        public void onItemClick(final ManagedList list,
                                       final com.pv.twonkysdk.list.ListItem item) {
            if (item != null) {
                Log.i(TAG, "Device extra item clicked [" + item.getProperty(Metadata.OBJECTTYPE) + "]: " + item);
            }
        }

        @Override
        public void onItemDeselected(final ManagedList list,
                                           final com.pv.twonkysdk.list.ListItem item) {
            // this implementation does nothing.
        }
    };

    /**
     * Defines callback for server selection.
     */
    public interface OnServerSelectedListener {

        /**
         * Invoked when a server is selected on the server view dialog
         *
         * @param serverUri - uri of the server.
         */
        void onServerSelected(final String serverUri);
    }

    private OnServerSelectedListener serverListener = null;

    /**
     * Only one listener is kept: each call replaces the previous one, and null turns reporting
     * off.
     */
    public void setServerListener(OnServerSelectedListener listener) {
        serverListener = listener;
    }

    /**
     * Comparators used for searching the local network
     */
    private enum Comparator3Box {
        EQUALS,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH,
        /**
         * Matches any value, but only once the local-device check in matchesDevice has passed.
         */
        COMP_NO
    }

    /**
     * Method checks if a specific server matches
     */
    private static boolean matchesDevice(final ListItem item, final Enums.MetadataKey key, final Comparator3Box comparator,
                                         final String compValue, final boolean exclude) {
        // Both the property value and compValue are lowercased with Locale.US, so every comparison
        // ignores case, e.g. "PacketVideo Corp" CONTAINS "PacketVideo" is true.
        String value = item.getProperty(key).toString();
        value = value.toLowerCase(Locale.US);
        Log.e(TAG, "KEY:" + key + ",VALUE:" + value);

        boolean matchFilter = Boolean.parseBoolean(item.getProperty(Metadata.ISLOCALDEVICE).toString()
                .toLowerCase(Locale.US));

        // With exclude false, only devices whose ISLOCALDEVICE does not parse as true can match;
        // with exclude true, only local ones can. A failed check returns false whatever the
        // comparator.
        if ((matchFilter == exclude)) {
            switch (comparator) {
                case EQUALS:
                    if (value.equals(compValue.toLowerCase(Locale.US))) {
                        return true;
                    }
                    break;
                case CONTAINS:
                    if (value.contains(compValue.toLowerCase(Locale.US))) {
                        return true;
                    }
                    break;
                case STARTS_WITH:
                    if (value.startsWith(compValue.toLowerCase(Locale.US))) {
                        return true;
                    }
                    break;
                case ENDS_WITH:
                    if (value.endsWith(compValue.toLowerCase(Locale.US))) {
                        return true;
                    }
                    break;
                case COMP_NO:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns true if the Server matches the parameters set to get it known as a 3Box.
     *
     * @return boolean
     */
    public static boolean isCompatibleServer() {
        //this shall check if the server capabilities fits to the needed params for a 3Box
        ListItemCursor cursor = TwonkySDK.servers.getList();
        // A null cursor yields false. Otherwise the first server that passes every check returns
        // true.
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ListItem item = cursor.getItem();
                // Manufacturer and model are checked as pairs: a Buffalo manufacturer needs the
                // MiniStation Air model and a PacketVideo manufacturer needs TwonkyServer. Either
                // pair must also report true for both DTCP copy and move support, and every check
                // requires a non-local device.
                if (((matchesDevice(item, Metadata.MANUFACTURER, Comparator3Box.CONTAINS, "BUFFALO INC.", false)
                        && matchesDevice(item, Metadata.MODELNAME, Comparator3Box.CONTAINS, "MiniStation Air", false))
                        || (matchesDevice(item, Metadata.MANUFACTURER, Comparator3Box.CONTAINS, "PacketVideo", false)
                        && matchesDevice(item, Metadata.MODELNAME, Comparator3Box.CONTAINS, "TwonkyServer", false)))
                        && matchesDevice(item, Metadata.DTCPCOPYSUPPORT, Comparator3Box.EQUALS, "true", false)
                        && matchesDevice(item, Metadata.DTCPMOVESUPPORT, Comparator3Box.EQUALS, "true", false)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestWindowFeature must come before the dialog's content view is set, and
        // DialogFragment sets that content later, so calling it here is valid. The transparent
        // background leaves only the inflated layout visible. The dialog field set here is used by
        // onItemSelected.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wizard_dl_3box_started_layout, container, false);
        // populate the server list
        serverList = (AbsListView) root.findViewById(R.id.wizard_dl_3box_server_list);
        // serverList must be assigned before this call, because loadServerList binds the managed
        // list to it.
        loadServerList();
        return root;
    }

    /**
     * Loads the server list.
     */
    public void loadServerList() {
        // decide which keys need to be loaded & which list elements to set it in
        final Enums.MetadataKey[] metaList = new Enums.MetadataKey[]{Metadata.DEVICENAME};
        // Each metadata key is paired by index with a view id, so DEVICENAME fills the server name
        // view of each row.
        final int[] layoutElementIds = new int[]{R.id.wizard_dl_3box_server_name};
        // create the layoutstructure for both
        final ListLayout layout = new ListLayout(R.layout.wizard_dl_3box_list_item,
                R.layout.wizard_dl_3box_list_item, metaList, layoutElementIds);

        // create filter on servers list
        final ListFilter filterQuery = TwonkySDK.servers.getFilter();
        // Local devices get the EXCLUDE action, matching the non-local requirement of
        // isCompatibleServer.
        filterQuery.addFilterWithFallback(Metadata.ISLOCALDEVICE, ListFilter.Comparator.EQUALS, "true",
                ListFilter.Action.EXCLUDE, ListFilter.Action.INCLUDE);
        // Manufacturer and model are filtered as separate regex alternations, so unlike
        // isCompatibleServer any mix of the two manufacturers and two models passes. The "."
        // inside "BUFFALO INC." is a regex wildcard.
        filterQuery.addFilter(Metadata.MANUFACTURER, ListFilter.Comparator.REGEX, "(BUFFALO INC.|PacketVideo)",
                ListFilter.Action.INCLUDE);
        filterQuery.addFilter(Metadata.MODELNAME, ListFilter.Comparator.REGEX, "(MiniStation Air|TwonkyServer)",
                ListFilter.Action.INCLUDE);

        // Both DTCP properties must equal "true" for a server to be included.
        filterQuery.addFilter(Metadata.DTCPCOPYSUPPORT, ListFilter.Comparator.EQUALS, "true",
                ListFilter.Action.INCLUDE);
        filterQuery.addFilter(Metadata.DTCPMOVESUPPORT, ListFilter.Comparator.EQUALS, "true",
                ListFilter.Action.INCLUDE);

        try {
            // create a new ManagedList from the server list and load content right away
            managedList = TwonkySDK.servers.createFilteredList(serverList, 15000L, layout, null, null, null,
                    filterQuery);
            // The listener is attached only to a list that was created; otherwise nothing is
            // loaded and no selection can reach the dialog.
            if (managedList != null) {
                managedList.getListeners().add(listener);
                // try to load now
                managedList.load();
            }
        } catch (Throwable e) {
            // Any failure while creating or loading the list is only printed, leaving the dialog
            // open with an empty list.
            e.printStackTrace();
        }
    }
}
