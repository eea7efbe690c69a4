/*
 * Hosts the website bookmark list fragment with a sort spinner. The activity registers itself with
 * the fragment, so a chosen link sends a VIEW intent and closes the screen, and a chosen folder
 * retitles the bar. Back is offered to the fragment first and only leaves the screen when the
 * fragment does not handle it.
 */
package com.pv.twonkybeam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.bookmarks.BookmarkManager;

public class WizardBookmarksActivity
        extends TwonkyBeamBaseActivity
        implements WizardBookmarksListFragment.OnBookmarkSelectedListener {

    private WizardBookmarksListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_web_site_bookmarks);
        setupTitleBar(R.string.uc4_screen_title);

        // Looked up from the just-inflated layout. The spinner handler, the listener registration
        // and back handling all use it without a null check.
        listFragment = (WizardBookmarksListFragment)
                getSupportFragmentManager().findFragmentById(R.id.wizard_bookmarks_list_content_fragment);

        Spinner sortBySpinner = (Spinner) findViewById(R.id.wizard_bookmarks_sortby_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                        this,
                        R.array.bookmarks_sort_options,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortBySpinner.setAdapter(adapter);
        sortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                // Position 0 sorts alphabetically and 1 in reverse; any other entry leaves the
                // list unsorted. These cases must follow the order of the bookmarks_sort_options
                // array.
                switch(pos) {
                case 0 :
                    listFragment.setSortOrder(WizardBookmarksListFragment.SortByOption.ALPHABETICAL);
                    break;
                case 1 :
                    listFragment.setSortOrder(WizardBookmarksListFragment.SortByOption.ALPHABETICAL_REVERSE);
                    break;
                default :
                    listFragment.setSortOrder(WizardBookmarksListFragment.SortByOption.NONE);
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        listFragment.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A true result consumes the press here; only false lets the activity handle back as
        // usual.
        if (!listFragment.ensureRootBookmark()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onUriSelected(Uri link) {
        // The link is URI-encoded, sent with a VIEW action and a fixed scheme prefix, and then
        // this screen finishes.
        sendIntent(Uri.encode(link.toString()), "android.intent.action.VIEW",
                "beam.example://web/uri/");
        finish();
    }

    @Override
    public void onFolderSelected(String name) {
        TextView title = (TextView) findViewById(R.id.wizard_bookmarks_titlebar2);
        // The root bookmarks folder gets the localized title instead of its raw name.
        if (BookmarkManager.isBookmarksFolder(name)) {
            title.setText(R.string.web_site_bookmarks_title);
        } else {
            title.setText(name);
        }
    }

    @Override
    protected void onDerivedIntent(Intent intent) {
        // do nothing
    }
}
