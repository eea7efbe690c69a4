/*
 * Shared base for the app's screens: it builds the action bar and the optional navigation drawer,
 * fills the options menu, and routes broadcasts to either this class or a subclass. In onCreate
 * the class fixes its own broadcast actions, a subclass may add more through
 * setDerivedIntentFilter, and onStart merges both into one filter that is registered until onStop.
 * Broadcasts whose action the subclass declared go to onDerivedIntent, the rest to
 * handlePrivateIntent. PlayReady errors go through a pausable handler so their dialogs only appear
 * while the screen is resumed. The resumed flag follows the lifecycle callbacks so callers can
 * check isActivityResumed before touching the UI.
 */
package com.pv.twonkybeam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pv.download.DownloadItem;
import com.pv.twonkybeam.AboutActivity;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.BrowserHomeActivity;
import com.pv.twonkybeam.HomeScreenActivity;
import com.pv.twonkybeam.LicenseErrorHandler;
import com.pv.twonkybeam.LicenseManager;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.analytics.AnalyticsReporter;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.download.DownloadBrowseController;
import com.pv.twonkybeam.customURI.CustomUriHandler;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.dtcp.CompatibilityNoticeDialog;
import com.pv.twonkybeam.dtcp.CompatibilityNoticeLauncher;
import com.pv.twonkybeam.dtcp.DtcpActivationManager;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.PlayerLauncher;
import com.pv.twonkybeam.player.PlayerLauncherDialogFragment;
import com.pv.twonkybeam.settings.NewSettingsActivity;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkybeam.wizard.WizardManager;
import com.pv.twonkysdk.list.ListItem;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TwonkyBeamBaseActivity extends ActionBarActivity implements CompatibilityNoticeDialog.CompatibilityNoticeListener, PlayerLauncherDialogFragment.DialogActionListener
{

    /**
     * Handler for PlayReady status messages that queues every message while the host is paused, so
     * error dialogs never open over a stopped or hidden screen.
     */
    static class PlayReadyHandler extends PausableMessageHandler
    {
        /**
         * Host activity passed to LicenseErrorHandler; it is fixed at construction and not
         * cleared.
         */
        protected final FragmentActivity activity;
        public PlayReadyHandler(FragmentActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Returning true unconditionally means every message type is held during a pause, not only
         * what 400.
         */
        @Override
        protected final boolean shouldQueue(Message message)
        {
            // all messages should be queued while activity is paused
            return true;
        }

        /**
         * Handles only what 400, the code that handlePrivateIntent uses when it forwards a
         * PlayReady broadcast; any other code is ignored.
         */
        @Override
        protected final void processMessage(Message message)
        {
            if (activity != null)
            {
                switch (message.what)
                {
                    case 400:
                    {
                        Bundle data = message.getData();
                        int errorNum = data.getInt("PlayReady Error Status");
                        // A dialog is shown only for a status of zero or below; a positive status
                        // is dropped silently.
                        if (errorNum <= 0)
                        {
                            LicenseErrorHandler leh = new LicenseErrorHandler();
                            leh.showError(data.getString("PlayReady Error Title"), data.getString("PlayReady Error URL"), data.getString("PlayReady Error URL"),
                                    data.getInt("PlayReady Error Status"), data.getString("PlayReady Error URL"), activity);
                        }
                        break;
                    }
                    default:
                    break;
                }
            }
        }
    }

    /**
     * Log tag for every message from this class and its nested types.
     */
    private static final String TAG = TwonkyBeamBaseActivity.class.getSimpleName();

    /**
     * True from onResumeFragments or onPostResume until onPause or onSaveInstanceState; atomic so
     * reads from other threads see the latest value.
     */
    AtomicBoolean resumed = new AtomicBoolean( false );  
    
    /**
     * baseFilter holds this class's actions, derivedFilter the subclass's, and combinedFilter
     * their merge, rebuilt on each onStart and also used by the receiver as a sign that
     * registration has happened.
     */
    private IntentFilter baseFilter, derivedFilter, combinedFilter;
    
    /**
     * Drawer views stay null unless setupDrawer found every resource and view, and the lifecycle
     * methods check for null before using them.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    
    /**
     * Screens and handlers reach the shared PlayerLauncher through this getter, including the
     * dialog callbacks at the end of the class.
     */
    public PlayerLauncher getPlayer()
    {
        return player;
    }

    /**
     * Set while a player launch dialog is pending and cleared by onDialogActionHandled; this class
     * only stores it, readers use isNavigationLocked.
     */
    private boolean navigationLocked = false;
    
    /**
     * Last DTCP error code passed on, so the same code repeated within one start is reported once;
     * -1 means none yet.
     */
    private int lastDtcpError = -1;
        
    protected PlayerLauncher player = new PlayerLauncher();
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.verbose(TAG, "onCreate, saveInstanceState=" + savedInstanceState);
                                
        super.onCreate(savedInstanceState);

        // The base actions are fixed here, before onStart, so getCombinedIntentFilter always has
        // them to merge.
        baseFilter = new IntentFilter();
        baseFilter.addAction("LICENSE_UPDATED");
        baseFilter.addAction("com.pv.twonkybeam.action.DTCP_NOTIFICATION");
        baseFilter.addAction("com.pv.twonkybeam.notification_action");
        baseFilter.addAction("PlayReady Status Notification");        
        
    }

    @Override
    protected void onResume()
    {
        Logger.verbose(TAG, "onResume");
        
        super.onResume();

        // Registering again here as well as in onStart keeps this screen current when it is
        // resumed without being restarted.
        TwonkyBeamApplication.setCurrentActivity(this);
        
        // An install error is shown on every resume until the app exits, because the dialog's only
        // button leaves through openHomeScreenExit.
        if (TwonkyBeamApplication.hasInstallError() )
        {
            showInstallError();
        }
        
        // An error raised while no screen could show it is shown by the first screen that resumes.
        if (TwonkyBeamApplication.getActivityHelper().hasPendingError())
        {
            Logger.verbose(TAG, "onResume - Error dialog pending, show it now");
            
            TwonkyBeamApplication.getActivityHelper().showPendingError();
        }

        // Lets the PlayReady handler process messages that were queued while this screen was
        // paused.
        messageHandler.resume();
        // Redraws the drawer rows in case the data behind them changed while this screen was in
        // the background.
        if ( drawerList != null )
        {
            ListAdapter adapter = drawerList.getAdapter();
            if ( adapter instanceof BaseAdapter )
            {
                ( (BaseAdapter)adapter ).notifyDataSetChanged(); 
            }
        }
    }
    
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // Set here and again in onPostResume so the flag is true only once fragments have resumed
        // as well.
        resumed.set( true );  
    }
            
    @Override
    protected void onStart()
    {
        Logger.verbose(TAG, "onPause");
        
        super.onStart();
        
        // Resetting the DTCP error memory on each start means an error seen before the screen was
        // stopped is reported again afterwards.
        lastDtcpError = -1;
        
        TwonkyBeamApplication.setCurrentActivity(this);
        
        // The merge happens at start, so a subclass must call setDerivedIntentFilter before
        // onStart, usually in onCreate, or its actions are not registered until the next start.
        combinedFilter = getCombinedIntentFilter();
        
        if (combinedFilter != null)
        {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(notificationReceiver, combinedFilter);
        }
        
        // The download notification action is also registered with the system broadcast mechanism,
        // so this action is received from both local and global senders.
        this.registerReceiver( notificationReceiver, new IntentFilter( "com.pv.twonkybeam.notification_action" ) );

        // Counted as a launch event on every start, including returns from other screens.
        AnalyticsReporter.getInstance().reportApplicationLaunchEvent();
    }        
           
    @Override
    protected void onPause()
    {
        Logger.verbose(TAG, "onPause");

        // Cleared before super.onPause so nothing checking isActivityResumed during the pause sees
        // a stale true.
        resumed.set(false);
        super.onPause();
        // From here until resume, PlayReady messages wait in the handler instead of showing
        // dialogs.
        messageHandler.pause();        
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The drawer toggle exists only after a successful setupDrawer.
        if ( drawerToggle != null )
        {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            drawerToggle.syncState();
        }
    }
    
    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        resumed.set( true );  
    }
    
    @Override
    protected void onStop()
    {
        Logger.verbose(TAG, "onStop");

        // Each receiver is unregistered in its own try block; an IllegalArgumentException, raised
        // when the receiver was not registered, is logged and must not block the second unregister
        // or the clearCurrentActivity call.
        super.onStop();
        
        AnalyticsReporter.getInstance().touchSession();
                
        try
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        }
        catch(IllegalArgumentException ex)
        {
            Logger.info(TAG, "onStop, unregister local broadcast receiver, exception: " + ex.getLocalizedMessage());
        }
        
        try
        {
            this.unregisterReceiver(notificationReceiver);
        }
        catch(IllegalArgumentException ex)
        {
            Logger.info(TAG, "onStop, unregister broadcast receiver, exception: " + ex.getLocalizedMessage());
        }
        
        // The activity is passed in so the application can clear it only if this screen is still
        // the current one.
        TwonkyBeamApplication.clearCurrentActivity(this);        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.verbose(TAG, "onSaveInstanceState, state=" + outState);
        // State saving can happen before onPause returns, so the flag is cleared here too; dialogs
        // must not be committed after state is saved.
        resumed.set( false );  
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        Logger.verbose(TAG, "onNewIntent, action=" + intent.getAction());        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The order fixes the menu layout: main items, then the optional custom URI callback item,
        // then the exit item last.
        inflateMainMenu( menu );
        addCustomUriMenu(menu);
        inflateExitMenu( menu );
        return true;
    }

    private void inflateMainMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.main_menu, menu );
    }

    private void inflateExitMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.main_menu_exit, menu );
    }

    /**
     * Adds the "return to caller" item only while the application holds a pending custom URI; the
     * caller's name is formatted into the label, or an empty string when no name was given.
     */
    public void addCustomUriMenu(Menu menu){
        if(hasCustomUri()){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate( R.menu.custom_uri_callback_menu, menu );
            MenuItem item = menu.findItem(R.id.customuri_callback_menu_button);
            String title = "";
            if(hasCustomUriCallbackName()){
                title = ((TwonkyBeamApplication) getApplication()).getPendingTitle();
            }
            item.setTitle((CharSequence)( getResources().getString(R.string.customuri_callback_menu_btn, title ) ));
        }
    }
    
    /**
     * A pending URI that is null or empty counts as absent, so no callback item is shown.
     */
    public boolean hasCustomUri()
    {
        return !TextUtils.isEmpty(((TwonkyBeamApplication) getApplication()).getPendingUri());
    }
    
    public boolean hasCustomUriCallbackName()
    {
        return !TextUtils.isEmpty(((TwonkyBeamApplication) getApplication()).getPendingTitle());
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle != null &&  drawerToggle.onOptionsItemSelected( item ))
        {
            return true;
        }

        // Items not matched here return false so the framework and fragments can handle them.
        boolean result = false;

        Logger.verbose(TAG, "onOptionsItemSelected, title: " + item.getTitle());

        if ( R.id.settings_menu_button == item.getItemId() )
        {

            openSettings();
            result = true;
        }
        else if ( R.id.exit_menu_button == item.getItemId() )
        {

            openHomeScreenExit();
            result = true;
        }
        else if ( R.id.about_menu_button == item.getItemId() )
        {

            openAbout();
            result = true;
        } else if (R.id.customuri_callback_menu_button == item.getItemId() ) {
            executeCustomUriCallback();
            result = true;
        }
        else if ( android.R.id.home == item.getItemId() )
        {
            // Without a drawer, the home icon acts as back navigation.
            onBackPressed();
            result = true;
        }
        
        return result;
    }

    /**
     * Returns to the app that opened this one by viewing its pending callback URI; the pending URI
     * and title are cleared before the launch, so a failed launch still removes the callback item
     * from later menus.
     */
    private void executeCustomUriCallback() {

        Logger.verbose(TAG, "executeCustomUriCallback()");

        String uriStr = ((TwonkyBeamApplication) getApplication()).getPendingUri();

        if (uriStr == null)
        {
            Logger.error(TAG, "executeCustomUriCallback, uri is null");
        }
        else
        {
            // The stored string is used as the intent data as it is, with ACTION_VIEW, so
            // whichever app handles that URI receives it.
            Uri uri = Uri.parse(uriStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try
            {
                clearPendingCustomUri();
                Logger.verbose(TAG, "starting callback activity: " + intent.toUri(0));
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Logger.error(TAG, "Error sending callback: " + e.getMessage());
            }
        }
    }

    private void clearPendingCustomUri()
    {
        ((TwonkyBeamApplication) getApplication()).setPendingUri((String) null);
        ((TwonkyBeamApplication) getApplication()).setPendingTitle((String) null);
    }
        
    /**
     * Must be called before onStart, because the filter is read only when the receivers are
     * registered; passing null leaves only the base actions.
     */
    protected void setDerivedIntentFilter(IntentFilter filter)
    {
        Logger.verbose(TAG, "setIntentFilter, filter=" + filter);
        
        derivedFilter = filter;
    }
    
    /**
     * Receives each broadcast whose action is in the subclass filter; when an action is in both
     * filters, only this method is called.
     */
    protected abstract void onDerivedIntent(Intent intent);
        
    public void setNavigationLocked(boolean navigate)
    {
        navigationLocked = navigate;
    }
    
    public void optionsOnClick(View view)
    {
        openOptionsMenu();
    }    

    /**
     * Builds a new filter each time: subclass actions first, then base actions that are not
     * already present. For example, subclass {A, LICENSE_UPDATED} and the base four give five
     * actions, and the duplicate is logged once.
     */
    private IntentFilter getCombinedIntentFilter()
    {
        IntentFilter combinedFilter = new IntentFilter();

        if (derivedFilter != null)
        {
            // Add derived class defined intent actions
            Iterator<String> iterator = derivedFilter.actionsIterator();

            // The null check guards against a filter with no action iterator.
            while (iterator != null && iterator.hasNext())
            {
                combinedFilter.addAction(iterator.next());
            }
        }
        
         if (baseFilter != null)
        {
            // Add base class defined intent actions
            Iterator<String> iterator = baseFilter.actionsIterator();

            while (iterator != null && iterator.hasNext())
            {
                String actionStr = iterator.next();
                
                if (!combinedFilter.hasAction(actionStr))
                {
                    // Prevent duplicate actionStr
                    combinedFilter.addAction(actionStr);
                }
                else
                {
                    Logger.info(TAG, "getCombinedIntentFilter, action: " + actionStr + " already defined");
                }
            }
        }
        
        return combinedFilter;
    }
    
    /**
     * Handles the four base actions: a license update refreshes DTCP license state, a DTCP
     * notification reports a new error code, a download "play" notification opens the player, and
     * a PlayReady notification is forwarded to the pausable handler.
     */
    private void handlePrivateIntent(Intent intent)
    {
        if (intent != null)
        {
            Logger.verbose(TAG, "handlePrivateIntent, action: " + intent.getAction());

            // handle license update notifications
            if (intent.getAction()
                    .equals("LICENSE_UPDATED"))
            {
                DtcpActivationManager dm = TwonkyBeamApplication.getDtcpManager();

                if (dm != null)
                {
                    dm.refreshLicenseState();
                }
            }
            // handle DTCP notifications
            else if (intent.getAction()
                    .equals("com.pv.twonkybeam.action.DTCP_NOTIFICATION"))
            {
                // A missing extra gives -1, which is ignored. Codes 5, 5, 7, 5 arriving in one
                // start are reported as 5, 7, 5, since only a repeat of the last code is
                // suppressed.
                int errorReported = intent.getIntExtra("errorReported", -1);

                if (errorReported != -1
                        && lastDtcpError != errorReported)
                {
                    lastDtcpError = errorReported;

                    TwonkyBeamApplication.getActivityHelper().onDtcpError(errorReported);
                }
            }
            // handle download notifications
            else if (intent.getAction()
                    .equals("com.pv.twonkybeam.notification_action"))
            {
                String action = intent.getStringExtra("action");

                // Other download notification actions are ignored; for "play", a missing download
                // item or one that cannot be converted quietly stops the launch.
                if ("play".equals(action))
                {
                    DownloadItem downloadItem = DownloadManagerHelper.getInstance().getItemByIntent(intent);

                    if (downloadItem != null)
                    {
                        ListItem listItem = DownloadBrowseController.toListItem(downloadItem);

                        if (listItem != null)
                        {
                            getPlayer().launchPlayerForMedia(this, listItem, null, null);
                        }
                    }
                }
            }
            else if (intent.getAction()
                    .equals("PlayReady Status Notification"))
            {
                // Goes through the handler, not straight to a dialog, so a notification arriving
                // between onPause and onStop waits until the screen is resumed.
                Message message = messageHandler.obtainMessage(400);
                message.setData(intent.getExtras());
                messageHandler.sendMessage(message);

            }
        }
    }
    
    /**
     * Shared by the local and global registrations. It ignores broadcasts until onStart has built
     * combinedFilter, logs each extra key for debugging, and dispatches by filter membership,
     * subclass first.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && combinedFilter != null)
            {
                String action = intent.getAction();

                Logger.debug(TAG, "onReceive, intent action: " + action);
                
                Bundle bundle = intent.getExtras();
                
                if (bundle != null)
                {
                    for (String key : bundle.keySet())
                    {
                        Logger.debug(TAG, "onReceive, intent has extra: " + key);
                    }
                }
                
                if (derivedFilter != null && derivedFilter.hasAction(action))
                {
                    Logger.verbose(TAG, "onReceive, action defined by derived class");
                    
                    onDerivedIntent(intent);
                }
                else if (baseFilter.hasAction(action))
                {
                    Logger.verbose(TAG, "onReceive, action defined by base class");
                    
                    handlePrivateIntent(intent);
                }
            }
        }
    };
    
    /**
     * Only results that LicenseManager accepts are handled; for request code 85858, success shows
     * the license info dialog and any other result code shows the license error dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( LicenseManager.getInstance() != null && LicenseManager.getInstance().handleActivityResult( requestCode, resultCode, data ) )
        {
            switch ( requestCode )
            {
                case 85858:
                    if ( resultCode == Activity.RESULT_OK )
                    {
                        TwonkyBeamApplication.getActivityHelper().showLicenseInfoDialog();
                    }
                    else
                    {
                        TwonkyBeamApplication.getActivityHelper().showLicenseErrorDialog();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs once per exit, guarded by the application's exiting flag. When a TwonkyManager exists,
     * its cleanup is relied on to finish the exit, and this activity calls finish itself only when
     * no manager is present.
     */
    public void shutdownApp()
    {
        if (!TwonkyBeamApplication.isAppExiting())
        {
            TwonkyBeamApplication.exitApp();
            DownloadManagerHelper.getInstance().close();
            
            if (TwonkyManager.getInstance() != null)
            {
                TwonkyManager.getInstance().cleanup();
            }
            else
            {
                finish();
            }
        }
    }

    protected void openAbout()
    {

        Intent intent = new Intent( this, AboutActivity.class );
        startActivity( intent );
    }
    
    protected void openSettings()
    {
        Intent intent = new Intent(this, NewSettingsActivity.class);
        startActivity(intent);
    }
    
    /** A player launch dialog was answered: navigation may go on. */
    public void onDialogActionHandled()
    {
        setNavigationLocked(false);
    }

    public boolean isNavigationLocked()
    {
        return navigationLocked;
    }
    
    /**
     * Sends drawer clicks to onDrawerItemSelected, which subclasses can override to add their own
     * entries.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            onDrawerItemSelected(position);
        }
    }
    
    /**
     * Valid only after setupDrawer succeeded; it uses drawerList without a null check.
     */
    protected Object getDrawerItem(int position)
    {
        return drawerList.getItemAtPosition(position);
    }
        
    /** Returns true if drawer item was handled */
    protected boolean onDrawerItemSelected(int position)
    {
        // The drawer closes before the action, so it is not left open over the next screen.
        drawerLayout.closeDrawer(drawerList);
        // Entries are matched by their displayed text against string resources, so adapter items
        // must be Strings and a label only matches when its resource text is identical.
        String selectedItem = (String)drawerList.getItemAtPosition(position);
        
        if (!TextUtils.isEmpty(selectedItem))
        {
            if(selectedItem.contentEquals(getResources().getText(R.string.browser_home_menu_btn)))
            {
                openBrowserHome();
                return true;
            }              
            else if (selectedItem.contentEquals(getResources().getText(R.string.queueClearTitle)))
            {
                stopPlayback();
                return true;
            }          
            else if (selectedItem.contentEquals(getResources().getText(R.string.player_tab_now_playing_title)))
            {
                getPlayer().launchPlayer(this);
            }
            else if (selectedItem.contentEquals(getResources().getText(R.string.copy_confirm_btn_home)))
            {
                openHome();
                return true;
            }
            else if (selectedItem.contentEquals(getResources().getText(R.string.aboutTitle)))
            {
                openAbout();
                return true;
            }
            else if (selectedItem.contentEquals(getResources().getText(R.string.settingsTitle)))
            {
                openSettings();
                return true;
            }
            else if (selectedItem.contentEquals(getResources().getText(R.string.btnExit)))
            {
                openHomeScreenExit();
                return true;
            }
        }
    
        return false;
    }    
    
    /**
     * CLEAR_TOP brings an existing home screen forward and closes the screens above it instead of
     * stacking another copy.
     */
    public void openHome()
    {
        Intent intent = new Intent( this, HomeScreenActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
    }


    /**
     * setFlags replaces any flags on the new intent, which has none here, so the result equals
     * addFlags: CLEAR_TOP returns to an existing browser home.
     */
    protected void openBrowserHome()
    {
        Intent intent = new Intent();
        intent.setClass( this, BrowserHomeActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
    }


    /**
     * Resets the queue's own state first, then stops playback with reason 3 and empties the
     * manager's queue; the queue may be null when nothing has been queued.
     */
    private void stopPlayback()
    {
        PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
        if (queue != null)
        {
            queue.reset();
        }
        BeamPlaybackManager.getInstance().stopWithReason( 3 );
        BeamPlaybackManager.getInstance().clearQueue();
    }
    
    /**
     * Goes back to the home screen with the exit extra set, leaving that screen to carry out the
     * exit; CLEAR_TOP removes the screens in between.
     */
    protected void openHomeScreenExit()
    {
        Intent intent = new Intent( this, HomeScreenActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( HomeScreenActivity.EXTRA_APP_EXIT, true );
        startActivity( intent );
    }
    
    /**
     * Points the shared handler at this activity on each call, so later work through it uses
     * whichever screen last asked; this returns null when no handler instance exists.
     */
    public CustomUriHandler getCustomUriHandler()
    {
        CustomUriHandler uriHandler = CustomUriHandler.getInstance();
        
        if (uriHandler != null)
        {
            uriHandler.setCurrentActivity(this);
        }
        
        return uriHandler;
    }
    
    /**
     * Builds the intent's data by putting the command before the URL, e.g. "cmd:" plus "item"
     * gives "cmd:item", or the command alone when url is null, and passes it to the custom URI
     * handler instead of starting an activity.
     */
    public void sendIntent(String url, String intentAction, String customUrlCommand)
    {
        Logger.verbose(TAG, "sendIntent() urlIn " + url + ",intentAction " + intentAction + ",customUrlCommand " + customUrlCommand);
        
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.setData(Uri.parse(url != null ? customUrlCommand + url : customUrlCommand));
        
        CustomUriHandler uriHandler = getCustomUriHandler();
        
        if (uriHandler != null)
        {
            uriHandler.handleIntent(intent);
        }
        else
        {
            Logger.warn(TAG, "sendIntent() custom url handler is null");
        }
    }
    
    /**
     * Pairs each label in the string array with the icon at the same index of the typed array. If
     * any resource or view is missing, the drawer fields are left null and the screen runs without
     * a drawer.
     */
    protected void setupDrawer(int titleResId, int iconResId, int layoutId, int drawerId, String title) {
        String[] options = getResources().getStringArray(titleResId);
        TypedArray ar = getResources().obtainTypedArray(iconResId);
        drawerLayout = (DrawerLayout) findViewById(layoutId);
        drawerList = (ListView) findViewById(drawerId);
        if (options == null || ar == null || drawerLayout == null || drawerList == null){
            // The typed array must be recycled on both paths after use.
            if ( ar != null )
            {
                ar.recycle();
            }
            drawerLayout = null;
            drawerList = null;
        } else {
            int len = ar.length();
            int[] icons = new int[len];
            for (int i = 0; i < len; i++)
            {
                // An entry that is not a resource gives 0, and those rows get no icon.
                icons[i] = ar.getResourceId(i, 0);
            }
            ar.recycle();

            // Set the adapter for the list view
            drawerList.setAdapter(new QueueAdapter(this,
                    R.layout.drawer_list_navigation_item, R.layout.drawer_list_action_item, options, icons));

            // ActionBarDrawerToggle ties together the proper interactions
            // between the sliding drawer and the action bar app icon
            drawerToggle = new ActionBarDrawerToggle(this,                    /* host Activity */
                                                    drawerLayout,           /* DrawerLayout object */
                                                    R.drawable.ic_drawer,   /* nav drawer icon */
                                                    R.string.open_drawer_content_desc,  /* "open drawer" description */
                                                    R.string.close_drawer_content_desc  /* "close drawer" description */
            )
            {

                // Both open and close set the same title, so the action bar keeps the screen's
                // title while the drawer moves; a null title leaves the current one.
                @Override
                public void onDrawerClosed( View view )
                {
                    if (title != null) {
                        getSupportActionBar().setTitle(title);
                    }
                }

                @Override
                public void onDrawerOpened(View view)
                {
                    if (title != null) {
                        getSupportActionBar().setTitle(title);
                    }
                }
            };
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // The home icon is enabled so it can toggle the drawer through onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Syncing right away shows the drawer indicator without waiting for onPostCreate.
            drawerToggle.syncState();
        }              
    }
    /**
     * May be called off the main thread, so the wizard flow is started on the UI thread; a null
     * flow id or no wizard manager makes it do nothing.
     */
    @Override
    public void onContinue(final Integer flowId)
    {        
        final TwonkyBeamBaseActivity activity = this;
        runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                if(WizardManager.getInstance() != null && flowId != null)
                    WizardManager.getInstance().startFlow(flowId.intValue() , (Context) activity);
                
            }
        });
        
    }
    
    /**
     * Opens the compatibility notice through the custom URI handler, which getCustomUriHandler
     * binds to this screen first.
     */
    @Override
    public void onCheckCompatibility()
    {
        CompatibilityNoticeLauncher.openCompatibilityNotice(getCustomUriHandler(), getResources());
    }
    
    /**
     * A resId of 0 hides the title and shows only the logo and up navigation; any other value is
     * used as the title's string resource.
     */
    public ActionBar setupTitleBar(int resId) {
        ActionBar actionBar =  getSupportActionBar();
        LayoutInflater inflater = getLayoutInflater();
        if ( actionBar != null && inflater != null  )
        {
            actionBar.setBackgroundDrawable( getResources().getDrawable( R.drawable.bkg_shape_titlebar ) );
            
            if (resId != 0){
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);   
                actionBar.setTitle(resId);         
            }else{
                actionBar.setDisplayShowTitleEnabled( false );
                actionBar.setDisplayUseLogoEnabled( true );
                actionBar.setDisplayShowCustomEnabled( false );
                actionBar.setDisplayHomeAsUpEnabled( true );
                actionBar.setDisplayShowHomeEnabled( true );
            }

        }
        return actionBar;
    }
    
    /**
     * An empty or null title replaces the text with the inflated logo header view; otherwise the
     * text title is shown. playerLandscape only picks the background drawable.
     */
    public ActionBar setupActionBarTitle( String title, boolean playerLandscape )
    {
        ActionBar actionBar =  getSupportActionBar();

        LayoutInflater inflater = getLayoutInflater();
        if ( actionBar != null && inflater != null  )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setDisplayShowHomeEnabled( true );
            actionBar.setDisplayUseLogoEnabled( false );
            actionBar.setDisplayShowCustomEnabled( true );

            if ( playerLandscape )
            {
                actionBar.setBackgroundDrawable( getResources().getDrawable( R.drawable.bkg_shape_titlebar_player_landscape ) );
            }
            else
            {
                actionBar.setBackgroundDrawable( getResources().getDrawable( R.drawable.bkg_shape_titlebar ) );
            }

            // title provided?
            if ( !TextUtils.isEmpty( title ) )
            {
                // ... yes, setup our custom action bar
                actionBar.setDisplayShowCustomEnabled( false );
                actionBar.setDisplayShowTitleEnabled( true );

                actionBar.setTitle( title );
            }
            else
            {
                // ... no, setup the logo header
                actionBar.setDisplayShowTitleEnabled( false );

                ViewGroup headerLayout = (ViewGroup)inflater.inflate( R.layout.ab_titlebar_view, null );
                actionBar.setCustomView( headerLayout );
                actionBar.setDisplayShowCustomEnabled( true );
            }
        }
        return actionBar;
    }
    
    public void showInstallError()
    {
        // Built on the UI thread so it can be called from other threads. The dialog cannot be
        // cancelled, so the user can only leave by exiting through its button.
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( TwonkyBeamBaseActivity.this );
                builder.setTitle( R.string.title_install_error );
                builder.setMessage( R.string.text_install_error );
                builder.setPositiveButton( R.string.btnOk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        openHomeScreenExit();
                        dialog.dismiss();
                    }
                } );
                builder.setCancelable( false );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } );
    }
    
    /**
     * Lets callers skip UI work, such as showing dialogs, while this screen is paused or has saved
     * its state.
     */
    public boolean isActivityResumed()
    {
        return resumed.get();
    }
    
    /**
     * Both dialog answers go to the PlayerLauncher that opened the dialog.
     */
    @Override
    public void onNegativeClick( DialogFragment dialog )
    {
        getPlayer().onNegativeClick(dialog);        
    }

    @Override
    public void onPositiveClick( DialogFragment dialog )
    {
        getPlayer().onPositiveClick( dialog );        
    }
    public void noOp() {}
    
    /**
     * Lets the drawer toggle update its indicator after a rotation or other configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        if ( drawerToggle != null )
        {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }
    
    /**
     * Created when the activity instance is created, so it exists before onCreate, and it holds a
     * reference to this activity for its lifetime.
     */
    private final PlayReadyHandler messageHandler = new PlayReadyHandler( this );
}
