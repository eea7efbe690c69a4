/*
 * Gives each TabHost tab a new, empty View built from the stored context, so the tabs themselves
 * show no content.
 */
package com.pv.twonkybeam;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class EmptyTabContentFactory implements TabHost.TabContentFactory {

    private final Context context;
    
    public EmptyTabContentFactory(Context context) {
        this.context = context;
    }
    
    @Override
    public View createTabContent(String tag) {
        View view = new View(context);
        return view;
    }
}
