/*
 * Changes how a list row looks for each download state. setMode tags the row with its item under
 * R.id.tag_media_item and calls switchProgressIndicator to move a ViewSwitcher between its
 * metadata and progress children. It also sets or clears the progress text, and it shows the
 * watched indicator only for completed video items. Child views are found by string tags, and
 * tagged children that are missing are skipped.
 */
package com.pv.twonkybeam.download;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pv.download.DownloadItem;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.Locale;

public class ListItemDownloadDecorator
{
    private static final String TAG = ListItemDownloadDecorator.class.getSimpleName();
    
    /**
     * Row states: only CLEAR removes the item tag, and only EDITING and CLEAR accept a null
     * object.
     */
    public enum ViewModes
    {
    DOWNLOADING, ERROR, EDITING, PENDING, PAUSED, COMPLETE, CLEAR
    }
    
    /**
     * Does nothing for a null view, or for a null obj with any mode other than CLEAR or EDITING.
     */
    public static void setMode(View view, ViewModes mode, Object obj)
    {
        
        if ( view != null && (obj != null || mode == ViewModes.CLEAR || mode == ViewModes.EDITING))
        {
            ImageView watchedIndicator = (ImageView) view.findViewWithTag("TAG_WATCHED_INDICATOR");
            if(watchedIndicator != null)
            {
                // Hidden first so that only the COMPLETE branch can leave it visible.
                watchedIndicator.setVisibility(View.GONE);
            }
            
            TextView textView = (TextView) view.findViewWithTag("TAG_PROGRESS_TEXT_VIEW");
            // name is used only in the log line; objectClass comes only from a DownloadItem, so a
            // ListItem never shows the watched indicator.
            String name = null, objectClass = null;
            if (obj != null)
            {
                if (obj instanceof DownloadItem)
                {
                    name = ((DownloadItem) obj).getName();
                    objectClass = ((DownloadItem) obj).getObjectClass();
                }
                else if (obj instanceof ListItem)
                {
                    name = ((ListItem) obj).getProperty(Enums.Metadata.TITLE);
                }
            }
            Logger.verbose(
                    TAG,
                    "setMode: " + mode.toString() + ", view=" + view + ", tag="
                            + (name == null ? "null" : name));
            
            switch (mode)
            {
                // DOWNLOADING and PENDING both show the progress child and leave the text as
                // switchProgressIndicator set it.
                case DOWNLOADING:
                    view.setTag(R.id.tag_media_item, obj);
                    ListItemDownloadDecorator.switchProgressIndicator(view, true, true); 
                    if(watchedIndicator != null)
                    {
                        watchedIndicator.setVisibility(View.GONE);
                    }

                    break;
                case ERROR:
                    view.setTag(R.id.tag_media_item, obj);
                    ListItemDownloadDecorator.switchProgressIndicator(view, true, false);
                    if(watchedIndicator != null)
                    {
                        watchedIndicator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setText(view.getContext().getResources().getString(R.string.dl_notification_error));
                    }
                    break;
                case EDITING:
                	view.setTag(R.id.tag_media_item, obj);
                    
                    ListItemDownloadDecorator.switchProgressIndicator(view, false, false);
                    if(watchedIndicator != null)
                    {
                        watchedIndicator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setText("");
                    }
                    
                    break;

                case PENDING:
                    view.setTag(R.id.tag_media_item, obj);
                    ListItemDownloadDecorator.switchProgressIndicator(view, true, true);
                    if(watchedIndicator != null)
                    {
                        watchedIndicator.setVisibility(View.GONE);
                    }
                    break;

                case PAUSED:
                    view.setTag(R.id.tag_media_item, obj);
                    ListItemDownloadDecorator.switchProgressIndicator(view, true, false);
                    if(watchedIndicator != null)
                    {
                        watchedIndicator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setText(view.getContext().getResources().getString(R.string.dl_notification_paused));
                    }
                    break;
                case COMPLETE:
                    view.setTag(R.id.tag_media_item, obj);
                    ListItemDownloadDecorator.switchProgressIndicator(view, false, false);
                    // only videos show the watched indicator
                    if(watchedIndicator != null && objectClass != null && objectClass.toLowerCase(Locale.US).contains("video"))
                    {
                        watchedIndicator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText("");
                    }
                    
                    break;
                // Removes the item tag and returns the row to its metadata child.
                case CLEAR:
                    view.setTag(R.id.tag_media_item, null);
                    ListItemDownloadDecorator.switchProgressIndicator(view, false, false);
                    if(watchedIndicator != null)
                    {
                        watchedIndicator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setText("");
                    }
                    
                    break;
                
            }
        }
    }
    
    /**
     * With bValue true, moves to the progress child only while the metadata child is showing; with
     * false, moves back only while the progress child is showing. showNext and showPrevious just
     * step, so this check stops a repeated call from moving the row the wrong way. The current
     * child's tag must be a String.
     */
    public static void switchProgressIndicator(View view, boolean bValue, boolean autoIndeterminate)
    {
        Logger.verbose(TAG, "switchProgressIndicatorVisible() " + bValue);
        
        ViewSwitcher viewSwitcher = (ViewSwitcher) view.findViewWithTag("TAG_VIEWSWITCHER");
        if (viewSwitcher != null)
        {
            View currentView = viewSwitcher.getCurrentView ();
            String tag = (String)currentView.getTag();
            
            // The progress text is cleared before the slide, so text from the previous state is
            // not shown during the animation.
            if (bValue == true && "TAG_METADATA_VIEW".equals(tag))
            {
                TextView textView = (TextView) view.findViewWithTag("TAG_PROGRESS_TEXT_VIEW");
                if (textView != null)
                {
                    textView.setText("");
                }
                // Forward slides come in from the right, and backward slides from the left, so the
                // two directions mirror each other.
                viewSwitcher.setInAnimation(view.getContext(), R.anim.slide_in_right);
                viewSwitcher.setOutAnimation(view.getContext(), R.anim.slide_out_left);
                viewSwitcher.showNext();
            }
            else if (bValue == false && "TAG_PROGRESS_VIEW".equals(tag))
            {
                viewSwitcher.setInAnimation(view.getContext(), R.anim.slide_in_left);
                viewSwitcher.setOutAnimation(view.getContext(), R.anim.slide_out_right);
                viewSwitcher.showPrevious();
            }
        }
    } 
}
