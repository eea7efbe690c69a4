package com.pv.twonkybeam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * {@link DragSortListView.FloatViewManager} implementation that uses a snapshot
 * of the dragged list item view as drag and drop view.
 */
public class DragFloatViewFactory implements DragSortListView.FloatViewManager {
   private int backgroundColor = Color.BLACK;
   private ImageView imageView;
   private Bitmap bitmap;
   private ListView listView;

   public DragFloatViewFactory(ListView listView) {
      this.listView = listView;
   }

   public void setDragBackgroundColor(int color) {
      backgroundColor = color;
   }

   @Override
   public View onCreateFloatView(int position) {
      ImageView imageView = null;

      // Turns the adapter position into a child index. Children start at the first visible row and
      // include header views. For example, 1 header, first visible 5 and position 7 give child 3.
      final View itemView = listView.getChildAt(listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition());
      // An item that is off-screen has no child view, so null is returned.
      if(itemView != null) {
         // Cleared so the snapshot does not capture the pressed highlight.
         itemView.setPressed(false);
         // Create a new ListView drag image
         itemView.setDrawingCacheEnabled(true);
         // Create a copy of the drawing cache so that it does not get recycled
         // by the framework when the list tries to clean up memory
         this.bitmap = Bitmap.createBitmap(itemView.getDrawingCache());
         // The cache is only needed for the copy, so it is switched off again.
         itemView.setDrawingCacheEnabled(false);

         // One ImageView is reused across drags. Only its bitmap changes per drag.
         if(this.imageView == null)
            this.imageView = new ImageView(listView.getContext());
         imageView = this.imageView;
         imageView.setBackgroundColor(backgroundColor);
         imageView.setPadding(0, 0, 0, 0);
         imageView.setImageBitmap(bitmap);
         // Sized to the dragged row so the float view matches it.
         imageView.setLayoutParams(new ViewGroup.LayoutParams(itemView.getWidth(), itemView.getHeight()));
      }
      return imageView;
   }

   /**
    * We don't need to update the float view.
    */
   @Override
   public void onDragFloatView(View view, Point touch, Point drag) {
      // do nothing
   }

   /**
    * Recycles the float view bitmap to save memory.
    */
   @Override
   public void onDestroyFloatView(View view) {
      ((ImageView)view).setImageDrawable(null);
      // The bitmap is unusable after this, so the float view must not be drawn again.
      bitmap.recycle();
      bitmap = null;
   }
}
