/*
 * Runs the browser home screen, which has a search box, two bookmark buttons labelled with live
 * counts, and a grid of channels. Text entered with Go or Enter is first offered to a
 * CommandLineHandler, which may treat it as a hidden command, change logging preferences and show
 * a result dialog. Otherwise the text is normalized, encoded and passed to sendIntent as a view
 * action. A channel tap instead URL-encodes the channel's url, appends it to the same scheme
 * prefix and gives the intent to the custom URI handler. The bookmark labels are built in onCreate
 * and rebuilt in every onResume.
 */
package com.pv.twonkybeam;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.channel.ChannelAdapter;
import com.pv.twonkybeam.channel.ChannelManager;
import com.pv.twonkybeam.channel.ChannelManager.ChannelDefinition;
import com.pv.twonkybeam.common.Strings;
import com.pv.twonkybeam.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BrowserHomeActivity extends TwonkyBeamBaseActivity {

    /**
     * Log tag shared by every Logger call in this class, including those made from the static
     * nested handler.
     */
    private static String TAG = BrowserHomeActivity.class.getSimpleName();
    
    private ImageButton clearTextButton;
    
    private EditText searchText;
    
    private Button siteBookmarksButton;
    
    private Button videoBookmarksButton;
    
    private GridView channelGrid;
    
    private ChannelAdapter channelAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Logger.verbose(TAG, "onCreate()");
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.browser_home_view);
    	
    	// Set up the title bar
        setupTitleBar(R.string.uc4_screen_title);
        
        // Set up the navigation drawer
        setupDrawer(R.array.browser_home_activity_drawer_titles, 
        		R.array.browser_home_activity_drawer_icons,
        		R.id.browser_home_activity_layout,
        		R.id.navigation_drawer,
        		getResources().getString(R.string.uc4_screen_title));
        
        // Clear text button
        clearTextButton = (ImageButton) findViewById(R.id.browser_home_clear_text_icon);
        // Starts hidden; the textWatcher shows it once the search box holds text.
        clearTextButton.setVisibility(View.GONE);
        clearTextButton.setOnClickListener(clearTextClickListener);
        
        // Search box
        searchText = (EditText) findViewById(R.id.browser_home_search_text);
        searchText.setOnEditorActionListener(editorActionListener);
        searchText.addTextChangedListener(textWatcher);
        searchText.setOnFocusChangeListener(focusChangeListener);
        // A yellow search box is the only visible sign that the application reports
        // isOverrideLoaded().
        if (((TwonkyBeamApplication) getApplication()).isOverrideLoaded()) {
        	searchText.setBackgroundColor(Color.YELLOW);
        }
        
        // Bookmark buttons
        siteBookmarksButton = (Button) findViewById(R.id.browser_home_site_bookmarks_button);        		
        // The label is a formatted resource whose argument is the site bookmark count produced by
        // onCancelled and stopPlayback.
        siteBookmarksButton.setText(onCancelled());
        siteBookmarksButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), WizardBookmarksActivity.class);
				startActivity(intent);
			}        	
        });
        videoBookmarksButton = (Button) findViewById(R.id.browser_home_video_bookmarks_button);
        videoBookmarksButton.setText(getCombinedIntentFilter());
        videoBookmarksButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), VideoBookmarksActivity.class);
				startActivity(intent);				
			}        	
        });
        
        // Channel grid        
        channelGrid = (GridView) findViewById(R.id.browser_home_channel_grid);
        // This adapter instance is later passed to ChannelManager.removeListener in onDestroy, so
        // the field must keep the same object for the activity's lifetime.
        channelAdapter = new ChannelAdapter(this);   
        channelGrid.setAdapter(channelAdapter);        
        channelGrid.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The grid position indexes getChannels() directly, so the adapter's list order
        		// must match the grid order. The same position is forwarded as the channel_index
        		// extra.
        		sendIntent2(((ChannelDefinition) channelAdapter.getChannels().get(position)).url, position);
            }			
		});
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Clearing the menu and returning false means no options menu is displayed for this
    	// screen.
    	menu.clear();
        return false;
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
    	// Both labels are recomputed here so counts changed in the bookmark screens opened from
    	// this activity are shown on return.
    	siteBookmarksButton.setText(onCancelled());
    	videoBookmarksButton.setText(getCombinedIntentFilter());
    	if (clearTextButton != null) {
    		// Make sure the clear text button is invisible now
    		clearTextButton.setVisibility(View.GONE);
    	}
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
    	// The adapter is unregistered before the superclass teardown, while the application
    	// context is still available.
    	ChannelManager.getInstance(getApplicationContext()).removeListener(channelAdapter);
    	super.onDestroy();
    }
    
    /**
     * Only logs; no option handling happens here.
     */
    public void doOptions(View v) {
    	Logger.verbose(TAG, "doOptions()");
    }
    
    /**
     * Formats the site bookmark label; for example, a count of 3 from stopPlayback becomes the
     * resource's format argument 3.
     */
    private String onCancelled() {
    	return this.getResources().getString(R.string.web_site_bookmarks_btn, stopPlayback());
    }
    
    private String getCombinedIntentFilter() {
    	return this.getResources().getString(R.string.web_video_bookmarks_btn, getVideoBookmarkCount());
    }
    
    /**
     * Counts the entries under the "Bookmarks" key of the application's bookmark map, less the
     * placeholder. For example, a list [placeholder, A, B] yields 2, and a missing list yields 0.
     * The log text names this method getSiteBookmarkCount.
     */
    private int stopPlayback() {
    	Logger.verbose(TAG, "getSiteBookmarkCount()");
    	Map<String, ?> bookmarks = ((TwonkyBeamApplication) getApplication()).getBookmarks(); 
    	// A missing "Bookmarks" entry counts as 0; the hidden placeholder ("FOLDER","FOLDER") is
    	// skipped, as BookmarkManager does.
    	ArrayList<BookmarkEntry> faveBookmarks = (ArrayList<BookmarkEntry>) bookmarks.get("Bookmarks");
    	int count = 0;
    	if (faveBookmarks != null) {
    		for (BookmarkEntry ent : faveBookmarks) {
    			// Skips an entry only when both its title and its url equal "FOLDER"; an entry
    			// with just one of them equal to "FOLDER" is still counted.
    			if (!("FOLDER".equals(ent.getTitle()) && "FOLDER".equals(ent.getUrl()))) {
    				count++;
    			}
    		}
    	}
    	return count;
    }
    
    private int getVideoBookmarkCount() {
    	Logger.verbose(TAG, "getVideoBookmarkCount()");
    	List<BookmarkEntry2> bookmarks = ((TwonkyBeamApplication) getApplication()).getVideoBookmarks();
    	// A null video bookmark list counts as 0 rather than failing.
    	return (bookmarks != null) ? bookmarks.size() : 0;
    }
    
    private final OnEditorActionListener editorActionListener = new OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        	Logger.verbose(TAG, "onEditorAction()");
        	// IME_NULL is included because a hardware Enter key reports that action id instead of
        	// IME_ACTION_GO.
        	if ((actionId == EditorInfo.IME_ACTION_GO) || 
        		(actionId == EditorInfo.IME_NULL)) {
        		// Dismiss soft keyboard
        		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        		String searchStr = searchText.getText().toString();
        		// Commands take priority: when the handler reports a match, nothing is sent to the
        		// browser.
        		if (commandHandler.checkForCustomCommandLineParams(searchStr)) {
        			Logger.verbose(TAG, "onEditorAction, apply custom command line processing");        			
        		} else {
        			// The input is normalized first, then percent-encoded with Uri.encode, and
        			// given to sendIntent together with the view action and the scheme prefix.
        			sendIntent(Uri.encode(Strings.normalizeUrl(searchStr)), Intent.ACTION_VIEW, 
        					"beam.example://web/uri/");
        		}        		
        	}
        	// Returning false leaves the event unconsumed, so the editor's default handling still
        	// runs after this listener.
        	return false;
        }
    };
    
    /**
     * Static, so it holds no reference to the activity; it reaches the screen through
     * TwonkyBeamApplication.getCurrentActivity(). Its methods are called directly rather than
     * through messages.
     */
    private final static class CommandLineHandler extends Handler {
    	
    	/**
    	 * Allows at most one command dialog at a time. It is set when a dialog is shown and
    	 * cleared by that dialog's buttons; while it is non-null, further commands still apply
    	 * their settings but show no dialog.
    	 */
    	private AlertDialog activeDialog = null;
    	
    	private String concatStrings(final String param1, final String param2, final String... params) {
    		StringBuilder b = new StringBuilder();
    		if (param1 != null) {
    			b.append(param1);
    		}
    		if (param2 != null) {
    			b.append(param2);
    		}
    		if (params != null) {
    			for (int i = 0; i < params.length; i++) {
    				if (params[i] != null) {
    					b.append(params[i]);
    				}
    			}    			
    		}
    		return b.toString();
    	}
    	
    	/**
    	 * Returns true when the text matches one of the commands, so the caller skips navigation.
    	 * Null input returns false.
    	 */
    	private boolean checkForCustomCommandLineParams(final String data) {
    		/******************************************************************************************************
    		 * Enable or disable the app logging:
    		 *  
    		 * twbb://enableLogging=true
    		 * twbb://enableLogging=false
    		 * 
    		 * Enable Twonky logging with a log level (0..5) and log sources (>= 0), both integers:
    		 * 
    		 * twbb://enableTwonkyLogging=true&logSources=m&logLevel=n
    		 * 
    		 * Disable Twonky logging:
    		 * 
    		 * twbb://enableTwonkyLogging=false
    		 * 
    		 * Offer to start the in-app purchase sequence:
    		 * 
    		 * twbb://showInAppPurchase
    		 * *****************************************************************************************************
    		 */    		
    		boolean ret = false;
    		boolean enabled = false;
    		if (data != null) {    			
    			// Matching uses contains, so the command is found anywhere within the typed text.
    			if (data.contains(concatStrings("twbb://", "enableLogging="))) {
    				Logger.verbose(TAG, "checkForCustomCommandLineParams, found log configuration url");
    				if (data.contains(concatStrings("twbb://", "enableLogging=", "true"))) {
    					Logger.verbose(TAG, "checkForCustomCommandLineParams, enabling logging");
    					ret = true;
    					enabled = true;
    					Logger.setEnabled(true);
    					AppPreferences.setLoggingEnabled(true);
    				} else if (data.contains(concatStrings("twbb://", "enableLogging=", "false"))) {
    					Logger.verbose(TAG, "checkForCustomCommandLineParams, disabling logging");
    					ret = true;
    					enabled = false;
    					Logger.setEnabled(false);
    					AppPreferences.setLoggingEnabled(false);
    				}
    				// A dialog appears only when the value was exactly true or false, an activity
    				// is current and no other dialog is open.
    				if (ret && TwonkyBeamApplication.getCurrentActivity() != null && activeDialog == null) {
    					Builder builder = new AlertDialog.Builder(TwonkyBeamApplication.getCurrentActivity());
                        builder.setTitle("Logging status");
                        if (enabled) {
                        	builder.setMessage("Logging enabled");
                        } else {
                        	builder.setMessage("Logging disabled");
                        }
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {                        
                            	activeDialog = null;
                            }
                        });
                        activeDialog = builder.show();
    				}
    				// Any enableLogging= text is consumed even with an unrecognized value such as
    				// "yes", which changes nothing but is still never navigated to.
    				ret = true;
    			} else if (data.contains(concatStrings("twbb://", "enableTwonkyLogging=", (String[]) null))) {
    				Logger.verbose(TAG, "checkForCustomCommandLineParams, found Twonky log configuration url");
    				// Any text with this prefix counts as a command, even when its value is
    				// neither true nor false.
    				ret = true;
    				if (data.contains(concatStrings("twbb://", "enableTwonkyLogging=", "true"))) {
    					Logger.verbose(TAG, "checkForCustomCommandLineParams, set Twonky logging enabled");
    					int sources = 0;
    					int level = 0;
    					// Get the level component, if any
    					String sourcesStr = null;
    					String levelStr = null;
    					final String logLevelKey = "&logLevel=";
						final String logSourcesKey = "&logSources=";
						// For example, "...=true&logLevel=3&logSources=7" gives a logLevel index
						// below the logSources index. The level substring therefore stops at
						// "&logSources=" and becomes "3", and the sources substring runs to the
						// end and becomes "7".
						final int matchIndex0 = data.indexOf(logLevelKey);
						final int matchIndex1 = data.indexOf(logSourcesKey);
    					if (matchIndex0 != -1) {
    						if (matchIndex1 > matchIndex0) {
    							levelStr = data.substring(matchIndex0 + logLevelKey.length(), matchIndex1);
    						} else {
    							levelStr = data.substring(matchIndex0 + logLevelKey.length());
    						}    						
    						if (levelStr != null) {
    							try {
	    							// When the text is not an integer, the level stays at its
	    							// default of 0.
	    							level = Integer.valueOf(levelStr);
	    						} catch (NumberFormatException e) {
		    						Logger.error(TAG, "checkForCustomCommandLineParams, invalid logleve=" + levelStr);
	    						}
    						}
    						Logger.verbose(TAG, "checkForCustomCommandLineParams, got Twonky log level=" + level);
    					}
    					// Get the sources component, if any
    					if (matchIndex1 != -1) {
    						// This mirrors the level case: when logLevel comes after logSources,
    						// the sources value ends where "&logLevel=" begins.
    						if (matchIndex0 > matchIndex1) {
    							sourcesStr = data.substring(matchIndex1 + logSourcesKey.length(), matchIndex0);
    						} else {
    							sourcesStr = data.substring(matchIndex1 + logSourcesKey.length());
    						}    						
    						if (sourcesStr != null) {
    							try {
	    							sources = Integer.valueOf(sourcesStr);
	    						} catch (NumberFormatException e) {
		    						Logger.error(TAG, "checkForCustomCommandLineParams, invalid logleve=" + sourcesStr);
	    						}
    						}
    						Logger.verbose(TAG, "checkForCustomCommandLineParams, got Twonky log sources=" + sources);
    					} 					
    					// Validate Twonky logging parameters    					
    					if (level >= 0 && level <= 5 && sources >= 0) {
    						Logger.warn(TAG, "checkForCustomCommandLineParams, invalid Twonky log params=[" + level + "," + 
    								sources + "]");
    						AppPreferences.setTwonkyLogging(true, level, sources); 
    					}
    					if (TwonkyBeamApplication.getCurrentActivity() != null && activeDialog == null) {
    						Builder builder = new AlertDialog.Builder(TwonkyBeamApplication.getCurrentActivity());
	                        builder.setTitle("Twonky logging");
	                        // The same range check picks between the confirmation message and the
	                        // retry message.
	                        if (level >= 0 && level <= 5 && sources >= 0) {
	                        	builder.setMessage("Twonky logging enabled: [level, sources] =[" + level + ", " + sources + 
	                        						"]. Restart app for the changes to take effect.");	                        	
	                        } else {
	                        	builder.setMessage("Invalid logging parameters: [level, sources] =[" + level + ", " + sources + 
	            						"]. Please try again.");    	                        	
	                        }	                        
	                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {                        
	                            	activeDialog = null;
	                            }
	                        });
	                        activeDialog = builder.show();
						}
    				} else if (data.contains(concatStrings("twbb://", "enableTwonkyLogging=", "false"))) {
    					Logger.verbose(TAG, "checkForCustomCommandLineParams, set Twonky logging disabled");
    					// Disabling stores zero for both level and sources.
    					AppPreferences.setTwonkyLogging(false, 0, 0);
    					if (TwonkyBeamApplication.getCurrentActivity() != null && activeDialog == null) {
    						Builder builder = new AlertDialog.Builder(TwonkyBeamApplication.getCurrentActivity());
	                        builder.setTitle("Twonky logging");
	                        builder.setMessage("Twonky logging disabled. Restart app for the changes to take effect.");
	                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {                        
	                            	activeDialog = null;
	                            }
	                        });
	                        activeDialog = builder.show();
	    				}
   				}
    			} else if (data.contentEquals(concatStrings("twbb://", "showInAppPurchase", (String[]) null))) {
    				Logger.verbose(TAG, "checkForCustomCommandLineParams, IAP sequence start url");
    				ret = true;
    				// Query the license status of the application
    				final String status = LicenseManager.getInstance().getLicenseStatus();
    				Logger.verbose(TAG, "got license status: " + status);
    				
					if (TwonkyBeamApplication.getCurrentActivity() != null && activeDialog == null) {
						Builder builder = new AlertDialog.Builder(TwonkyBeamApplication.getCurrentActivity());
                        builder.setTitle("Amazon in-app purchase");
                        builder.setMessage("Do you want to start in-app purchase sequence?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {                        
                            	activeDialog = null;
                            	// activeDialog is cleared before the purchase dialog opens, so a
                            	// later command can show its own dialog.
                            	TwonkyBeamApplication.getActivityHelper().showPurchaseDialog();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {                        
                            	activeDialog = null;
                            }
                        });
                        activeDialog = builder.show();
					}
    			}
    		}
    		
    		return ret;
    	}
    }
    
    /**
     * Each activity instance gets its own handler, so activeDialog is shared by all commands typed
     * on this screen.
     */
    private final CommandLineHandler commandHandler = new CommandLineHandler();
    
    private final OnClickListener clearTextClickListener = new OnClickListener() {
    	public void onClick(View v) {
    		// Setting empty text fires the textWatcher, which hides this button again.
    		searchText.setText("");
    	}	
    };
    
    private final TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable edit) {		
			Logger.verbose(TAG, "afterTextChanged()");
		}

		public void beforeTextChanged(CharSequence edit, int start, int count, int after) {
			Logger.verbose(TAG, "beforeTextChanged()");
		}

		public void onTextChanged(CharSequence edit, int start, int before, int count) {
			Logger.verbose(TAG, "onTextChanged()");
			// Keeps the clear button visible exactly while the box has text.
			if (edit.length() > 0) {
				clearTextButton.setVisibility(View.VISIBLE);
			} else {            	
            	clearTextButton.setVisibility(View.GONE);
            }			
		}    	
    };
    
    private final OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// The keyboard is hidden only when the search box itself loses focus.
			if (v.equals(searchText)) {
				if (!hasFocus) {
					// Dismiss soft keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);					
				}
			}			
		}    	
    };
    
    @Override
    protected void onDerivedIntent(Intent intent) {    	
    	// We don't need to do anything here.
    }
    
    public void sendIntent2(String uri, int index) {
        Logger.verbose(TAG, "sendIntent()");        
        Intent customIntent = new Intent();
        customIntent.setAction(Intent.ACTION_VIEW);
        String encodedUri;

        try {
            encodedUri = "beam.example://web/uri/" + URLEncoder.encode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, "sendIntent() UnsupportedEncodingException for " + uri);
            // On an encoding failure the method returns early and no intent is delivered.
            return;
        }
        customIntent.setData(Uri.parse(encodedUri));
        customIntent.putExtra("channel_index", index);
        // Without a custom URI handler the intent is dropped after a warning.
        if (getCustomUriHandler() != null) {
            getCustomUriHandler().handleIntent(customIntent);
        } else {
            Logger.warn(TAG, "sendIntent() custom url handler is null");
        }
    }    
}
