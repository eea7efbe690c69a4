/*
 * Horizontal scroll view for a breadcrumb trail of browse stack entries. Each node wraps one entry
 * with a label inflated from a layout, plus an optional delimiter. Clicking a label asks the
 * controller to pop back to that node's entry. setRootPath resets the trail to a single root node.
 * getContainer returns null here, so the layout step is skipped and only the node list changes.
 */
package com.pv.twonkybeam.browsecontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pv.twonkybeam.R;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbPathView extends HorizontalScrollView {

    private final static String logTag = BreadcrumbPathView.class.getSimpleName();

    /**
     * Ordered from the root; setRootPath clears it to hold the root alone.
     */
    private List<BreadcrumbNode> nodes;
    /**
     * Until it is set, clicks on labels do nothing.
     */
    private BrowseContentController controller;

    private class BreadcrumbNode {
        private final BrowseStackEntry path;
        private final TextView label;
        private final TextView delimiter;

        BreadcrumbNode(BrowseStackEntry path) {
            this(path, false);
        }

        /**
         * delimiter stays null unless requested; the one-argument constructor never requests it.
         */
        BreadcrumbNode(BrowseStackEntry p, boolean addDelimiter) {
            path = p;

            LayoutInflater layoutInflater = (LayoutInflater)
                    BreadcrumbPathView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            label = createLabel(layoutInflater, p);

            if(addDelimiter) {
                delimiter = createDelimiter(layoutInflater);
            } else {
                delimiter = null;
            }
        }

        private TextView createLabel(LayoutInflater layoutInflater, final BrowseStackEntry p) {
            // Inflated with no parent, so the layout's root layout attributes only take effect
            // once the view is added to a container.
            TextView v = (TextView) layoutInflater.inflate(R.layout.breadcrumb_node_text, null);
            v.setText(p.getTitle());

            // p is captured per label, so each label pops to its own entry, not to the last one
            // created.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNodeClicked(p);
                }
            });
            // setOnClickListener makes a view clickable, so this has to come after it. Clicks
            // reach onNodeClicked because the label stays clickable.
            v.setClickable(true);
            return v;
        }

        private TextView createDelimiter(LayoutInflater layoutInflater) {
            TextView v = (TextView) layoutInflater.inflate(R.layout.breadcrumb_delimiter_text, null);
            return v;
        }
    }

    /**
     * Every constructor calls init, so nodes is non-null whichever constructor creates the view
     * from XML or code.
     */
    public BreadcrumbPathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BreadcrumbPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BreadcrumbPathView(Context context) {
        super(context);
        init();
    }

    private LinearLayout getContainer() {
        return null;
    }

    private void init() {
        nodes = new ArrayList<BreadcrumbNode>();
    }

    public void setMasterController(BrowseContentController controller) {
        this.controller = controller;
    }

    public void setRootPath(BrowseStackEntry rootPath) {
        nodes.clear();
        BreadcrumbNode node = new BreadcrumbNode(rootPath);
        nodes.add(node);

        LinearLayout layout = getContainer();
        if(layout != null) {
            layout.removeAllViews();
            layout.addView(node.label);
        }
    }

    private void onNodeClicked(BrowseStackEntry browseStackEntry) {
        if(controller != null) {
            controller.popTo(browseStackEntry);
        }
    }
}
