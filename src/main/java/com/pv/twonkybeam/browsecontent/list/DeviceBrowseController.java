/*
 * Shows the renderer or server devices found by the SDK as a managed list and turns a click on a
 * device into a drill-down into its content. The constructor registers for Wi-Fi changes. The base
 * class's setListView calls initList, which calls makeList3 here to build the list, attach the
 * listeners and item handlers, and start loading; a later CONNECTED Wi-Fi state repeats that on
 * the UI thread. The premiumDeviceFound flag is shared between two parts: the premium binder sets
 * it when a server passes the DTCP checks, and the extra premium bookmark reads it when its view
 * is bound. Clicks from the list listener and from ItemClickListener both go through
 * triggerDeviceAction.
 */
package com.pv.twonkybeam.browsecontent.list;

import android.net.NetworkInfo;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.WifiStateManager;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;
import com.pv.twonkybeam.browsecontent.adapter.ItemClickListener;
import com.pv.twonkybeam.wizard.WizardManager;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.devices.Devices;
import com.pv.twonkysdk.devices.Renderers;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;

import java.util.Locale;

public class DeviceBrowseController extends ListBrowseController implements ItemClickListener, WifiStateManager.WifiStateChangeListener {
	private static final String TAG = DeviceBrowseController.class.getSimpleName();
	
	/**
	 * Chooses between renderers and servers in selectDevices and createManagedList, and is fixed
	 * for the life of the controller.
	 */
	private final BrowseLevelController.ViewMode viewMode;
	/**
	 * Set to true by the premium binder once any server in the list passes isDtcpCapable, and
	 * reset only in the constructor. The premium bookmark's view shows the found or not-found
	 * state from it.
	 */
	private boolean premiumDeviceFound = false;

	/**
	 * Attached to each list built by makeList3. Only a click or a selection reaches
	 * triggerDeviceAction, always with a null view, and a null item is ignored.
	 */
	private final ManagedList.ManagedListListener listListener = new ManagedList.ManagedListListener() {
		@Override
		public void onLoadStarted(ManagedList ml) {
			Log.v(TAG, "onLoading");
		}

		@Override
		public void onLoadFinished(ManagedList ml) {
		}

		@Override
		public void onRefresh(ManagedList ml) {
			Log.v(TAG, "onReady");
		}

		@Override
		public void onItemClick(final ManagedList ml, final ListItem item) {
			if (item == null) {
				return;
			}

			Log.i(TAG, "Device item clicked [" + item.getProperty(Enums.Metadata.OBJECTTYPE) + "]: " + item);
			triggerDeviceAction(item, null);
		}

		@Override
		public void onCreateContextMenu(final ManagedList ml, ContextMenu menu, final ListItem item) {
		}

		@Override
		public void onItemSelected(final ManagedList ml, final ListItem item) {
			if (item == null) {
				return;
			}

			Log.i(TAG, "Device extra item clicked [" + item.getProperty(Enums.Metadata.OBJECTTYPE) + "]: " + item);
			triggerDeviceAction(item, null);
		}
		
		@Override
		public void onItemDeselected(ManagedList list, ListItem item) {
		}

		@Override
		public void onPositionChanged(ManagedList list, int position) {
		}

		@Override
		public void onError(ManagedList list, Throwable ex) {
		}
	};

	private final Devices.DeviceListener deviceListener = new Devices.DeviceListener() {
		@Override
		public void onDeviceFound(ListItem item) {
			Log.i(TAG, "onDeviceFound " + item.getProperty(Enums.Metadata.TITLE));
		}

		@Override
		public void onDeviceLost(ListItem item) {
			Log.i(TAG, "onDeviceLost " + item.getProperty(Enums.Metadata.TITLE));
		}

		@Override
		public void onDeviceUpdated(ListItem item) {
			Log.i(TAG, "onDeviceUpdated " + item.getProperty(Enums.Metadata.TITLE));
		}

		@Override
		public void onError(Throwable ex) {
		}
	};
	
	/**
	 * Registers for Wi-Fi state changes right away. If a CONNECTED event arrives before a list
	 * view is set, makeList3 returns null and the owner is shown busy. load() removes the
	 * registration.
	 */
	public DeviceBrowseController(final BrowseContentController owner, final boolean singleLevelBrowse, final BrowseLevelController.ViewMode viewMode) {
		super(owner, singleLevelBrowse);
		Log.v(TAG, "TSDKBrowseDevicesController, this=" + this + ", isLocalDevice=" + singleLevelBrowse + ", deviceMode=" + viewMode);
		this.viewMode = viewMode;		

		WifiStateManager.registerWifiStateChangeListener(this);		
		premiumDeviceFound = false;
	}

	@Override
	public boolean isMultiSelect() {
		return false;
	}

	@Override
	public String getTitle() {
		return owner.getBrowseState().subtitle;
	}

	@Override
	public void load() {
		// Stops Wi-Fi callbacks before the base class releases the list, so a later CONNECTED
		// event no longer rebuilds a list for this controller.
		Log.v(TAG, "close, this=" + this);

		WifiStateManager.unregisterWifiStateChangeListener(this);
		
		super.load();
	}
	
	@Override
	protected void initList() {
		Log.v(TAG, "initList");

		Log.v(TAG, "initList, wifi ON, call super");
		super.initList();
	}
	
	/** Returns the device list for the current view mode. */
	private Devices selectDevices() {
		// Any view mode other than RENDERERS, not only SERVERS, picks the server collection.
		return viewMode == BrowseLevelController.ViewMode.RENDERERS ? TwonkySDK.renderers : TwonkySDK.servers;
	}

	@Override
	protected ManagedList makeList3() {
		// Returns null without building anything when no list view is set or the chosen device
		// collection is null. initList passes that null to setManagedList, which keeps the owner
		// busy.
		Log.v(TAG, "makeList");
		ManagedList newList = null;

		try {
			if (listView == null || selectDevices() == null) {
				return null;
			}

			// Values from the owner's browse state serve as ids here: rowIndex is the view that
			// receives the ICON property, and columnIndex is used as the cell resource for both
			// layout arguments.
			Enums.MetadataKey[] viewProperties = new Enums.MetadataKey[] {Enums.Metadata.ICON};
			int[] viewIds = new int[] {owner.getBrowseState().rowIndex};
			int cellResourceId = owner.getBrowseState().columnIndex;
			com.pv.twonkysdk.list.ListLayout layout = new com.pv.twonkysdk.list.ListLayout(cellResourceId, cellResourceId, viewProperties, viewIds);

			com.pv.twonkysdk.list.ListSection loading = new com.pv.twonkysdk.list.ListSection(R.layout.loading_local_content, 0, null, true);
			// The empty and error sections show the browse state's summary and caption text in the
			// given views.
			com.pv.twonkysdk.list.ListSection empty = new com.pv.twonkysdk.list.ListSection(R.layout.no_local_content, R.id.no_media_view, owner.getBrowseState().summary, true);
			com.pv.twonkysdk.list.ListSection error = new com.pv.twonkysdk.list.ListSection(R.layout.local_content_error, R.id.error_text, owner.getBrowseState().caption, true);
			
			// Filtering, remove local servers from the list
			ListFilter filter = TwonkySDK.servers.getFilter();
			// Items whose ISLOCALDEVICE equals "true" get the EXCLUDE action, with INCLUDE passed
			// as the fallback. The filter is taken from the server collection and is applied by
			// createManagedList only in SERVERS mode.
			filter.addFilterWithFallback(Enums.Metadata.ISLOCALDEVICE, ListFilter.Comparator.EQUALS, "true", ListFilter.Action.EXCLUDE, ListFilter.Action.INCLUDE);

			newList = createManagedList(layout, loading, empty, error, filter);
			// Only a server list gets the premium entry.
			if (newList != null && owner.getConfig().viewMode == BrowseLevelController.ViewMode.SERVERS) {
				// This check uses the owner's config view mode, not the viewMode field. The
				// bookmark is placed BEFORE the devices with its own layout, and its click
				// listener binds that view each time it is called.
				newList.addExtraBookmark(ManagedList.ExtraItemPosition.BEFORE, new com.pv.twonkysdk.list.ListBookmark(Enums.toBookmark("premium_content_fake_bookmark"), R.layout.premium_content_device_available, true, new com.pv.twonkysdk.list.ListBookmark.ClickListener() {
					@Override
					public boolean onClick(final View view, final com.pv.twonkysdk.list.ListBookmark bm) {
						Log.v(TAG, "onManageExtraItem");

						if (view != null) {
							// Tag the item so it can be found when updating
							view.setTag("PREMIUM_LIST_ITEM_TAG");

							// Update Text
							View premiumDeviceItemDescription = view.findViewById(R.id.premium_content_device_description);
							if (premiumDeviceItemDescription instanceof TextView) {
								if (premiumDeviceFound) {
									((TextView)premiumDeviceItemDescription).setText(R.string.str_premium_content_device_found);
								} else {
									((TextView)premiumDeviceItemDescription).setText(R.string.str_premium_content_device_not_found);
								}
							}

							// Update Icon
							View premiumDeviceItemIcon = view.findViewById(R.id.premium_content_device_icon);
							if (premiumDeviceItemIcon instanceof ImageView) {
								if (premiumDeviceFound) {
									((ImageView)premiumDeviceItemIcon).setImageResource(R.drawable.selector_dtcp_device_available);
								} else {
									((ImageView)premiumDeviceItemIcon).setImageResource(R.drawable.selector_dtcp_device_unavailable);
								}
							}

							// Update Colors and Visibility of the Arrow
							View premiumContentDeviceItemArrow = view.findViewById(R.id.premium_content_device_arrow);
							// When a premium device has been found, the row is disabled, its arrow
							// is hidden and its background is set to the main app colour.
							// Otherwise the row stays enabled and opens the purchase dialog
							// through the listener set below.
							if (premiumDeviceFound) {
								// Premium device found: hide the arrow and disable the item
								premiumContentDeviceItemArrow.setVisibility(View.GONE);
								view.setEnabled(false);
								view.setBackgroundColor(view.getResources().getColor(R.color.app_main_bkg));
							} else {
								// No premium device found: show the arrow and enable the item
								premiumContentDeviceItemArrow.setVisibility(View.VISIBLE);
								view.setEnabled(true);
							}

							// Click listener on the item
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.v(TAG, "onManageExtraItem::onClick");
									TwonkyBeamApplication.getActivityHelper().showPurchaseDialog();
								}
							});
						}

						// Returns false in every case, including a null view.
						return false;
					}
				}));
			}

			if (newList != null) {
				// Also register for list update callbacks.
				newList.getListeners().add(listListener);
				// The browse state's depth is passed as the id for the text binder, which writes
				// the device name.
				newList.setItemHandler(owner.getBrowseState().depth, createTextBinder());
				
				// Hide the view with the priority id in list layout
				if (owner.getConfig().contentLayout == BrowseLevelController.ContentLayout.LIST_LAYOUT) {
					// Both list-layout handlers are registered only when the config's content
					// layout is LIST_LAYOUT. This one hides the view with the priority id for each
					// item.
					newList.setItemHandler(owner.getBrowseState().priority, createVisibilityBinder());
				}
				
				// Indicate which servers are capable of downloading premium content
				if (owner.getConfig().contentLayout == BrowseLevelController.ContentLayout.LIST_LAYOUT) {
					// The browse state's size.height is the id handed to the premium binder. If
					// size is null, the NullPointerException goes to the catch below, and the list
					// is returned without load() having been called.
					newList.setItemHandler(owner.getBrowseState().size.height, createPremiumBinder());
				}
				
				// Loading starts only after every listener and handler is in place, so items are
				// bound with them from the first load.
				newList.load();
			}
		} catch (Throwable t) {
			// Any Throwable after createManagedList leaves newList set, so the caller still
			// receives that list.
			Log.e(TAG, "Exception received in makeList()", t);
		}

		return newList;
	}
	
	/**
	 * Renderer mode ignores the filter, and server mode uses a filtered list only when a filter is
	 * given. Any other view mode yields null. Every branch passes 15*1000L, that is 15000, as the
	 * second argument.
	 */
	public ManagedList createManagedList(com.pv.twonkysdk.list.ListLayout layout, com.pv.twonkysdk.list.ListSection loading, com.pv.twonkysdk.list.ListSection empty, com.pv.twonkysdk.list.ListSection error, ListFilter filter) throws Throwable {
		if (viewMode == BrowseLevelController.ViewMode.RENDERERS) {
			return ((Renderers) selectDevices()).createList(listView, 15*1000L, layout, loading, error, empty);
		} else if (viewMode == BrowseLevelController.ViewMode.SERVERS) {
			if (filter != null) {
				return ((Servers) selectDevices()).createFilteredList(listView, 15*1000L, layout, loading, error, empty, filter);
			} else {
				return ((Servers) selectDevices()).createList(listView, 15*1000L, layout, loading, error, empty);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Uses the onItemLongClick callback to bind a view. For a TextView it writes
	 * getDeviceName(item), so local items show the browse-state title, and returns true; any other
	 * view returns false.
	 */
	private ManagedList.ItemClickHandler createTextBinder() {
		return new ManagedList.ItemClickHandler() {
			@Override
			public boolean onItemLongClick(ListItem item, View view) {
				boolean result = false;

				if (view instanceof TextView) {
					((TextView)view).setText(getDeviceName(item));
					result = true;
				}

				return result;
			}
		};
	}
	
	/**
	 * Hides the view only when its id equals the browse state's priority, and returns true in that
	 * case.
	 */
	private ManagedList.ItemClickHandler createVisibilityBinder() {
		return new ManagedList.ItemClickHandler() {
			@Override
			public boolean onItemLongClick(ListItem item, View view) {
				boolean result = false;

				if (view.getId() == owner.getBrowseState().priority) {
					view.setVisibility(View.GONE);
					result = true;
				}

				return result;
			}
		};
	}

	/**
	 * For server items that pass isDtcpCapable, makes the view visible, sets premiumDeviceFound
	 * and returns true. Any other item leaves the view untouched and returns false.
	 */
	private ManagedList.ItemClickHandler createPremiumBinder() {
		return new ManagedList.ItemClickHandler() {
			@Override
			public boolean onItemLongClick(ListItem item, View view) {
				boolean result = false;

				if (item != null && Enums.ObjectType.SERVER.matches(item.getProperty(Enums.Metadata.OBJECTTYPE))) {
					if (isDtcpCapable(item)) {
						premiumDeviceFound = true;
						view.setVisibility(View.VISIBLE);
						result = true;
					}
				}

				return result;
			}

			// Starts from supported and turns false only when every test fails: DTCPMOVESUPPORT
			// and DTCPCOPYSUPPORT are not "true", UPLOAD_CAPABILITIES is null or lacks "dtcp",
			// DTCPMOVESUPPORTEDFORMATS is null or lacks "MPEG_TTS_CP", and isPremiumRecorder is
			// false. For example, a server whose only match is DTCPCOPYSUPPORT "true" counts as
			// capable.
			private final boolean isDtcpCapable(ListItem item) {
				boolean supported = true;
				if (supported && !"true".equals(item.getProperty(Enums.Metadata.DTCPMOVESUPPORT))) {
					if (!"true".equals(item.getProperty(Enums.Metadata.DTCPCOPYSUPPORT))) {
						String uploadCapabilities = item.getProperty(Enums.Metadata.UPLOAD_CAPABILITIES);
						if (uploadCapabilities == null || uploadCapabilities.indexOf("dtcp") == -1) {
							String dtcpFormats = item.getProperty(Enums.Metadata.DTCPMOVESUPPORTEDFORMATS);
							if (dtcpFormats == null || !dtcpFormats.contains("MPEG_TTS_CP")) {
								if (!isPremiumRecorder(item)) {
									Log.i(TAG, "getDeviceDtcpCapabilityVisualizer, non-DTCP supporting server=" + item);
									supported = false;
								}
							}
						}
					}
				}
				return supported;
			}

			// Lowercases the manufacturer with Locale.US and, for each manufacturer substring,
			// looks for a fixed substring in the model name, model description or device name; a
			// null manufacturer means false. Unlike the outer isPremiumRecorder, the third
			// manufacturer branch also accepts a model name containing "H06ST1" when the
			// device-name check fails. Both of those checks are case-sensitive.
			private final boolean isPremiumRecorder(final ListItem item) {
				boolean isPremium = false;

				if (item != null) {
					String manufacturer = item.getProperty(Enums.Metadata.MANUFACTURER);
					if (manufacturer != null) {
						String modelName = item.getProperty(Enums.Metadata.MODELNAME);
						String modelDescription = item.getProperty(Enums.Metadata.MODELDESCRIPTION);

						String manufacturerLC = manufacturer.toLowerCase(Locale.US);

						Log.v(TAG, "isPremiumContentRecorder, manufacturerLC=" + manufacturerLC + ", modelName=" + modelName + ", modelDescription=" + modelDescription);

						if (manufacturerLC.contains("sony")) {
							if (modelName != null && modelName.toLowerCase(Locale.US).contains("sony-bdz")) {
								isPremium = true;
							}
						} else if (manufacturerLC.contains("panasonic")) {
							if (modelDescription != null && modelDescription.toLowerCase(Locale.US).contains("panasonic bd")) {
								isPremium = true;
							}
						} else if (manufacturerLC.contains("mitsubishi")) {
							String deviceName = item.getProperty(Enums.Metadata.DEVICENAME);
							if (deviceName != null && deviceName.contains("DVR-BZ")) {
								isPremium = true;
							} else if (modelName != null && modelName.contains("H06ST1")) {
								isPremium = true;
							}
						} else if (manufacturerLC.contains("toshiba")) {
							if (modelName != null && modelName.toLowerCase(Locale.US).contains("dbr")) {
								isPremium = true;
							}
						} else if (manufacturerLC.contains("i-o data")) {
							if (modelName != null && modelName.toLowerCase(Locale.US).contains("hvl-avr")) {
								isPremium = true;
							}
						}
					}
				}

				return isPremium;
			}
		};
	}

	/**
	 * For servers, first stores the isDtcpCapable result in the wizard flow context under
	 * IS_SERVER_DTCP_SUPPORT. The owner's activity listener then gets the item and view, and the
	 * view is null when the call comes from the list listener. If the listener returns true
	 * nothing else happens; otherwise a ContentListController is built with the device's name and
	 * local flag and handed to owner.onDrilldown.
	 */
	private void triggerDeviceAction(final ListItem item, final View v) {
		// Check if device is server and check if device support DTCP-IP and store the info for the wizard
		if (item.getObjectType() == Enums.ObjectType.SERVER) {
			Boolean isServerDtcpSupport = isDtcpCapable(item);
			Log.e(TAG, "onCreate triggerDeviceAction isServerDtcpSupport:" + isServerDtcpSupport);
			WizardManager.getInstance().setFlowContextData(BrowseMediaActivity.IS_SERVER_DTCP_SUPPORT, isServerDtcpSupport);
		}

		boolean isManuallyHandled = false;
		if (owner.getActivityListener() != null) {
			isManuallyHandled = owner.getActivityListener().onItemLongClicked(owner.getCurrentController(), item, v);
		}

		if (!isManuallyHandled) {
			String deviceName = getDeviceName(item);
			boolean isLocal = isLocalItem(item);

			ContentListController dvCntrl = new ContentListController(item, owner, isLocal, deviceName);
			if (dvCntrl != null) {
				owner.onDrilldown(dvCntrl);
			}
		}
	}

	/**
	 * Applies the same manufacturer and model tests as the binder's copy, but without the "H06ST1"
	 * alternative. A device that matches only that model name is premium there but not here, so
	 * triggerDeviceAction and the premium binder can give different results for it.
	 */
	private boolean isPremiumRecorder(ListItem item) {
		boolean result = false;

		if (item != null) {
			String manufacturer = item.getProperty(Enums.Metadata.MANUFACTURER);
			if (manufacturer != null) {
				String modelName = item.getProperty(Enums.Metadata.MODELNAME);
				String modelDescription = item.getProperty(Enums.Metadata.MODELDESCRIPTION);

				String manufacturerLC = manufacturer.toLowerCase(Locale.US);

				Log.v(TAG, "isPremiumContentRecorder, manufacturerLC=" + manufacturerLC + ", modelName=" + modelName + ", modelDescription=" + modelDescription);

				if (manufacturerLC.contains("sony")) {
					if (modelName != null && modelName.toLowerCase(Locale.US).contains("sony-bdz")) {
						result = true;
					}
				} else if (manufacturerLC.contains("panasonic")) {
					if (modelDescription != null && modelDescription.toLowerCase(Locale.US).contains("panasonic bd")) {
						result = true;
					}
				} else if (manufacturerLC.contains("mitsubishi")) {
					String deviceName = item.getProperty(Enums.Metadata.DEVICENAME);
					if (deviceName != null && deviceName.contains("DVR-BZ")) {
						result = true;
					}
				} else if (manufacturerLC.contains("toshiba")) {
					if (modelName != null && modelName.toLowerCase(Locale.US).contains("dbr")) {
						result = true;
					}
				} else if (manufacturerLC.contains("i-o data")) {
					if (modelName != null && modelName.toLowerCase(Locale.US).contains("hvl-avr")) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Follows the same chain as the binder's isDtcpCapable but calls the outer isPremiumRecorder.
	 * A server is capable unless all five tests fail.
	 */
	private boolean isDtcpCapable(final ListItem item) {
		boolean supported = true;
		if (supported && !"true".equals(item.getProperty(Enums.Metadata.DTCPMOVESUPPORT))) {
			if (!"true".equals(item.getProperty(Enums.Metadata.DTCPCOPYSUPPORT))) {
				String uploadCapabilities = item.getProperty(Enums.Metadata.UPLOAD_CAPABILITIES);
				if (uploadCapabilities == null || uploadCapabilities.indexOf("dtcp") == -1) {
					String dtcpFormats = item.getProperty(Enums.Metadata.DTCPMOVESUPPORTEDFORMATS);
					if (dtcpFormats == null || !dtcpFormats.contains("MPEG_TTS_CP")) {
						if (!isPremiumRecorder(item)) {
							Log.i(TAG, "getDeviceDtcpCapabilityVisualizer, non-DTCP supporting server=" + item);
							supported = false;
						}
					}
				}
			}
		}
		return supported;
	}

	/** Returns the device name of this list item. */
	public String getDeviceName(final ListItem item) {
		if (item == null) {
			return null;
		}

		// Local items, as judged by ISLOCAL, take the browse state's title instead of their
		// DEVICENAME.
		return isLocalItem(item) ? owner.getBrowseState().title : item.getProperty(Enums.Metadata.DEVICENAME);
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onItemClick(ListItem item, View v) {
		// A null item is ignored. Unlike the list-listener path, the clicked view is passed on to
		// the activity listener.
		if (item != null) {
			triggerDeviceAction(item, v);
		}
	}

	@Override
	public final void onWifiStateChanged(final String currentBSSID, final NetworkInfo.DetailedState detailedState, final String closestSSID, final Boolean isSecureConnection) {
		Log.v(TAG, "onWifiStateChange, this=" + this + ", currentBSSID=" + currentBSSID + ", detailedState=" + detailedState + ", currentSSID=" + closestSSID + ", secureConnection=" + isSecureConnection);
		// Only a CONNECTED state leads to initList, which is posted to the UI thread and builds a
		// new list through makeList3. Any other state, and a null state, is only logged.
		if (detailedState != null && detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.v(TAG, "onWifiStateChange, call initList");
					initList();
				}
			});
		}
	}
}
