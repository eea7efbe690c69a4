package com.pv.twonkysdk.list.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pv.twonkysdk.list.ListSection;

/**
 * Message list adapter, which
 * will show;
 * a certain message in the list
 */
public class MessageListAdapter extends BaseAdapter {
	
	private View view;
	
	private TextView messageView;
	
	private Context context;
	
	private ListSection state;
	
	/**
	 * Initialize the message list adapter
	 * @param context the context in which the list runs
	 * @param state state of the message list
	 */
	public MessageListAdapter (Context context, ListSection state) {
		
		//validate the parameters
		if (context == null) {
			throw new NullPointerException ("Context can't be null.");
		}
		
		if (state == null) {
			throw new NullPointerException ("List state info can't be null.");
		}
		
		//set the parameters
		this.context = context;
		this.state = state;
		
		//init layout
		inflateLayout();
	}

	/**
	 * Gets the number of items in the list.
	 * 
	 */
	@Override
	public int getCount() {
		// Always a single row, and that row is never enabled.
		return 1;
	}

	/**
	 * Can't really return an item object
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Can't really return the ID
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Get the only view this list will have
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and every call inflates anew. The text is read from the previous
		// message view before inflateLayout replaces it, then reapplied to the new one.
		CharSequence text = null; 
		
		if (messageView != null) {
			text = messageView.getText();
		}
	
		//re-instantiate the view
		inflateLayout();
		
		//set the old text in case we lost it
		if (text != null) {
			setMessage (text);
		}
		
		return view;
	}
	
	/**
	 * Set the text to display in the sole view
	 * in the list.
	 * 
	 * @param message text to display
	 */
	public void setMessage (final String message) {
	
		//post the change to the view's thread
		if (messageView != null) {
			// Posted to the view's thread, so the text appears only after the runnable runs. With
			// no message view the text is dropped.
			messageView.post(new Runnable() {
				
				@Override
				public void run() {
					messageView.setText(message);
				}
			});
		}
	}
	
	/**
	 * Set the text to display in the sole view
	 * in the list.
	 * 
	 * @param message text to display
	 */
	public void setMessage (final CharSequence message) {
	
		//post the change to the view's thread
		if (messageView != null) {
			messageView.post(new Runnable() {
				
				@Override
				public void run() {
					messageView.setText(message);
				}
			});
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * Re-inflates the layout
	 * displayed in the 
	 * message list
	 */
	private void inflateLayout() {
		// getStartIndex() is used as the layout resource ID and getEndIndex() as the ID of the
		// message TextView. An end index of 0 or less skips the message view lookup.
		View temp = View.inflate(context, state.getStartIndex(), null);
		
		if (temp == null) {
			throw new IllegalArgumentException ("Layout ID is invalid.");
		}
		
		if (state.getEndIndex() > 0) {
			View message = temp.findViewById(state.getEndIndex());
			
			if (message == null || !(message instanceof TextView)) {
				throw new IllegalArgumentException ("Message view ID is invalid.");
			}
			
			messageView = (TextView)message;
		}
		
		//wrap the view in a list filler whenever
		//the list is supposed to occupy the available space
		if (state.isSelected()) {
			// When isSelected() is true, the layout is wrapped in a ListFiller.
			ListFiller filler = new ListFiller(context);
			filler.addView(temp);
			temp = filler;
		}
		
		view = temp;
	}

}
