/*
 * Presents the items held in a MetadataCache as a read-only Android cursor, where each column name
 * is used as a property key for text or image lookups on the current row. Building the cache
 * attaches an observer that turns every cache event into a cursor change and sends readiness and
 * errors to registered Listeners. The scroll handler tells the cache which rows are visible and
 * switches its loading between scrolling and idle. The binder copies text or images from the
 * cursor into list row views.
 */
package com.pv.metadata.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.utils.ObserverSet;

import java.util.Collection;
import java.util.Set;

public class MetadataCursor extends AbstractCursor implements ThumbnailCursor {
	
	/*---------------------------------------------------------------------------------------
     *  Classes
     *---------------------------------------------------------------------------------------*/
    
	public static class ThumbnailBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * A width or height of zero or less makes the binder use the view's own current size at
		 * bind time.
		 */
		private int width = 0;
		private int height = 0;
		private ObserverSet<BindCallback> listeners = new ObserverSet<BindCallback>(BindCallback.class);
		
		public ThumbnailBinder(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
		
		public ThumbnailBinder()
		{
			
		}
		
		public void setSize(int width, int height){
			this.width = width;
			this.height = height;
		}
		
		/**
		 * A text view is hidden when its value is null and it has no hint, shown again once a
		 * value arrives, and given new text only when the text differs. Any other view is treated
		 * as an image target, but only when the cursor is a ThumbnailCursor. Every visible change
		 * fires onBound, and true is always returned so the adapter does no binding of its own.
		 */
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (view instanceof TextView)
			{
				String value = cursor.getString(columnIndex);
				if (value == null && ((TextView)view).getHint() == null && view.getVisibility() != View.GONE)
				{
					view.setVisibility(View.GONE);
					notifyBound(view);
				}
				else if (value != null && view.getVisibility() != View.VISIBLE)
				{
					view.setVisibility(View.VISIBLE);
					notifyBound(view);
				}
				
				CharSequence current = ((TextView)view).getText();
				if(current == null || !current.equals(value))
				{
					((TextView)view).setText(value);
					notifyBound(view);
				}
			} 
			else if (cursor instanceof ThumbnailCursor)
			{
				// A fixed size wins; otherwise the view's current size is used, which is 0 before
				// the view has been laid out.
				int _width = width > 0 ? width : view.getWidth();
				int _height = height > 0 ? height : view.getHeight();
				
				Bitmap thumb = ((ThumbnailCursor)cursor).getThumbnail(columnIndex, _width, _height);
				Drawable current = getCurrentDrawable(view);
				
				// A bitmap is preferred, and the drawable is asked for only when no bitmap is
				// ready. A new BitmapDrawable is made only when the bitmap on screen differs, so
				// binding the same row again does not replace the image.
				if(thumb == null)
				{	
					Drawable value_d = ((ThumbnailCursor)cursor).getDrawable(columnIndex, _width, _height);
					
					if(value_d != current)
						setDrawable(view, value_d);
				}
				else if(current instanceof BitmapDrawable)
				{
					if(((BitmapDrawable)current).getBitmap() != thumb)
						setDrawable(view, new BitmapDrawable(thumb));
				}
				else
				{
					setDrawable(view, new BitmapDrawable(thumb));	
				}
				
				// The comparison is with the drawable read before any change, so onBound fires
				// only when the view's image was actually swapped.
				if(getCurrentDrawable(view) != current) //changed? notify
					notifyBound(view);
			}
			return true;
		}
		
		/**
		 * ImageViews are read through their image drawable and other views through their
		 * background, the same split that setDrawable uses for writing.
		 */
		private static Drawable getCurrentDrawable(View view){
			return view instanceof ImageView 
					? ((ImageView)view).getDrawable()
					: view.getBackground();
		}
		
		private static void setDrawable(View view, Drawable drawable){
			if(view instanceof ImageView)
				((ImageView)view).setImageDrawable(drawable);
			else
				view.setBackgroundDrawable(drawable);
		}
		
		public interface BindCallback {
			void onBound(ThumbnailBinder binder, View view);
		}
		
		
		public Set<BindCallback> getListeners(){
			return listeners;
		}
		
		private void notifyBound(View view){
			listeners.getProxy().onBound(this, view);
		}
	}
	
	/**
	 * Turns list scroll events into cache calls. Each change in the visible range loads that range
	 * and marks the list as scrolling, and 500 ms without scroll events marks it idle.
	 */
	public class ScrollHandler implements OnScrollListener {
		private int lastFirst = -1;
		private int lastCount = -1;
		private boolean idle = true;
		/**
		 * A Handler built with no arguments posts to the looper of the thread that creates this
		 * listener, so the idle runnable runs there.
		 */
		Handler handler = new Handler();
		Runnable idleRunnable = new Runnable(){

			@Override
			public void run() {
				updateScrolling(true);
			}
			
		};
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			switch(scrollState)
			{
				case OnScrollListener.SCROLL_STATE_IDLE:
					//Stopped and resting
					updateScrolling(true);
					break;
				// Touch scrolling also schedules idle, so a finger that rests without moving still
				// counts as idle after 500 ms.
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					//Touching screen
					updateScrolling(false);
					scheduleIdle();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					//Velocity scrolling
					updateScrolling(false);
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Only a new first row or a new row count triggers loadRange. Repeated calls with the
			// same window only push the idle timer back.
			if(firstVisibleItem != lastFirst || visibleItemCount != lastCount)
			{
				lastFirst = firstVisibleItem;
				lastCount = visibleItemCount;
				loadRange(firstVisibleItem, visibleItemCount);
				updateScrolling(false);
			}
			
			scheduleIdle();
		}
		
		/**
		 * Acts only when the state really changes. It drops any pending idle timer and passes the
		 * same flag to both setPaused and setIdle.
		 */
		private void updateScrolling(boolean idle)
		{
			if(idle != this.idle)
			{
				this.idle = idle;
				handler.removeCallbacks(idleRunnable);
				setPaused(idle);
				setIdle(idle);
			}
		}
		
		private void scheduleIdle(){
			handler.removeCallbacks(idleRunnable);
			handler.postDelayed(idleRunnable, 500);
		}
	}
	
    /*---------------------------------------------------------------------------------------
     *  Members
     *---------------------------------------------------------------------------------------*/
	private ObserverSet<Listener> observers = new ObserverSet<Listener>(Listener.class);
	/**
	 * Column names as given, with _ID forced into index 0.
	 */
	private String[] columnNames;
	private MetadataCache cache = null;
	private MetadataComparator config = null;
	
	public MetadataCursor(String[] columns)
    throws Exception
	{
		initColumns(columns);
	}
	
	public void refresh() 
    throws Exception
	{
		rebuildCache();
	}
	
	public void setItems(Collection<ImageCache2> items)
	throws Exception{
		
		rebuildCache();
		getCache().initializeItems(items);
	}
	
	public boolean addItem(ImageCache2 item)
	{
		return getCache() != null ? getCache().addItem(item) : false;
	}
	
	public void setComparator(MetadataComparator config)
	{
		this.config = config;	
		
		if(getCache() != null)
			getCache().setComparator(config);
	}
	
	@Override
	public void close() {
		observers.clear();
		
		if(cache != null)
		{
			try
			{
				super.close();
				cache.release();
				cache = null;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
    
    /**
     * Overridable factory that rebuildCache calls each time it needs a fresh cache.
     */
    protected MetadataCache createCache()
    throws Exception{
    	MetadataCache cache = new MetadataCache();
    	return cache;
    }
    
    
    /**
     * Unregisters the old cache's observers before releasing it, so its late events no longer
     * reach this cursor, then creates a new cache, applies the stored comparator again and
     * attaches an observer. Readiness notifies Listeners and also calls onChange, other cache
     * events only call onChange, and errors go to Listeners.
     */
    protected void rebuildCache()
    throws Exception{
        if (cache != null)
        {
        	
        	cache.unregisterAll();
        	cache.release();
        	cache = null;
        }

        cache = createCache();
        
        if(config != null)
        	cache.setComparator(config);
        
        cache.registerObserver(new MetadataCache.CacheObserver() {
			@Override
			public void onReady(MetadataCache cache) {
				notifyObservers();
				onChange(false);
			}
			@Override
			public void onSizeChanged(MetadataCache cache, int index, int newSize) {
				onChange(false);
			}
			@Override
			public void onItemsChanged(MetadataCache cache, int index, int count) {
				onChange(false);
				
			}
			@Override
			public void onItemsAdded(MetadataCache cache, int startIndex, int count) {
				onChange(false);
			}
			@Override
			public void onItemRemoved(MetadataCache cache, int index, ImageCache2 imageCache2) {
				onChange(false);
			}
			@Override
			public void onCleared(MetadataCache cache) {
				onChange(false);
			}
			@Override
			public void onBitmapLoaded(MetadataCache cache, int index) {
				onChange(false);
			}
			@Override
			public void onError(MetadataCache cache, Throwable t) {
				notifyError(t);
			}
        });
    }
    
    public void loadRange(int offset, int count){
    	if(cache != null)
    		cache.setRange(offset, count);
    }
    
    public ScrollHandler getScrollListener(){
    	return new ScrollHandler();
    }
    
    //Make sure _ID is present and turn it into zero for now
    private void initColumns(String[] columnNames) { 

        // id is always 0
        int offset = 1;
        int colLength = 0;
        
        if(columnNames != null)
        {
	        // When the first name is not _ID, _ID is put in front and the rest shift right by one,
	        // so {title, thumb} becomes {_ID, title, thumb}. When _ID is already first, the array
	        // is copied unchanged.
	        boolean insert_id = !columnNames[0].equals(BaseColumns._ID);
	
	        if (insert_id) offset = 1;
	        else offset = 0;
	
	        colLength = columnNames.length + offset;
	        this.columnNames = new String[colLength];
	
	        if (insert_id) this.columnNames[0] = BaseColumns._ID;
	        System.arraycopy(columnNames, 0, this.columnNames, insert_id?1: 0, columnNames.length);
	        
	        mRowIdColumnIndex = 0;
        }        
        else
        {
        	// A null column list gives a cursor with no columns.
        	this.columnNames = new String[0];
        }
    }
    
    public int findIndex(String path, String value)
    {
    	return cache != null ? cache.findIndex(path, value) : -1;
    }
    
	@Override
    public String[] getColumnNames() {
        
        return columnNames;
    }

    @Override
    public int getCount() {
        
        // The row count is the cache's size, or 0 before any cache exists.
        return cache != null ? cache.getSize() : 0;
    }
    
    @Override
    public long getLong(int column) {

        // Only the _ID column has a value, the cache's item id for the current row; every other
        // column reads as 0.
        if(column == getColumnIndex(BaseColumns._ID))
        	return cache.getItemId(getPosition());
        
        return 0; 
    }
    
    @Override
	public String getString(int column) {
    	// The column name serves as the property key, so a string column reads the property of the
    	// same name for the current row.
    	String key = getColumnName(column);
    	return cache.getProperty(getPosition(), key);
	}

    @Override
    public short getShort(int column) {

        return 0;
    }

    @Override
    public int getInt(int column) {

        return 0;
    }

    @Override
    public float getFloat(int column) {

        return 0;
    }

    @Override
    public double getDouble(int column) {

        return 0;
    }

    @Override
    public boolean isNull(int column) {

        return false;
    }

    public Bitmap getThumbnail(int column, int width, int height) {

    	String key = getColumnName(column);
    	// As in getString, the column name selects which image of the current row is fetched at
    	// the requested size.
    	return cache.getBitmap(getPosition(), key, width, height);
    }
    
    //Drawable is lower priority than bitmap
    @Override
	public Drawable getDrawable(int column, int width, int height) {
    	
    	String key = getColumnName(column);
    	return cache.getDrawable(getPosition(), key, width, height);
	}
    
    @Override
	public ImageCache2 getItem()
	{
		return cache.getItem(getPosition());
	}
    
	public void notifyObservers()
	{
		observers.getProxy().onChanged(this);
	}
    
	public void notifyError(Throwable t)
	{
		observers.getProxy().onError(this, t);
	}
	
	public void addObserver(Listener observer)
	{
		if(!observers.contains(observer))
			observers.add(observer);
	}
	
	public void clearObservers()
	{
		observers.clear();
	}
	
	public void removeObserver(Listener observer)
	{
		observers.remove(observer);
	}
	
	/**
	 * ScrollHandler calls this and setIdle with the same flag, which is true while the list is
	 * idle; here that flag goes to the cache's data-load switch.
	 */
	public void setPaused(boolean paused)
	{	if(cache != null)
			cache.setDataLoadEnabled(paused);
	}
	
	public void setIdle(boolean idle)
	{
		if(cache != null)
			cache.setBitmapLoadEnabled(idle);
	}
	
	public MetadataCache getCache()
	{
		return cache;
	}
	
	/**
	 * Empties the cache's contents but keeps the cache object and its observer.
	 */
	public void trimCache()
	{
		if(cache != null)
		{
			cache.clear();
		}
	}
	
	public boolean isLoaded(){
		return cache != null ? cache.isReady() : false;
	}
	
}
