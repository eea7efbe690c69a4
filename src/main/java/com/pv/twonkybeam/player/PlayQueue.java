/*
 * Keeps the ordered list of media items a player walks through. The items come either from
 * BeamInfo lists appended with add() or from a library cursor opened with open(). Play positions
 * are resolved in layers: playIndex, then shuffledIndices (when shuffle is on), then order (once
 * created), then filterIndices, and finally the items list or a cursor row offset by baseIndex.
 * Items read from the cursor are cached and may be re-read with retries. Count and current-item
 * changes are broadcast locally once setContext has supplied a Context. Editing methods turn
 * shuffle off and back on around each change so that playIndex can be adjusted as a plain queue
 * position.
 */
package com.pv.twonkybeam.player;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.pv.renderers.ITWBBRendererQueue.RepeatMode;
import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.Enums.ObjectType;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class PlayQueue
{
  private static final String     LOG_TAG         = PlayQueue.class.getSimpleName();
  
  /**
   * Without a context, both send methods log only and broadcast nothing.
   */
  private Context                 context;
  
  /**
   * When non-null, playIndex is a position in this list and the value stored there is the
   * unshuffled queue position; null means shuffle is off.
   */
  ArrayList<Integer>              shuffledIndices;
  /**
   * Created by move() or remove() as the identity 0..count-1 and then permuted; it maps queue
   * positions to item or row indexes, and while present its size is the queue count.
   */
  ArrayList<Integer>              order;
  /**
   * An optional mapping that loadItem applies after order; reset() clears it.
   */
  ArrayList<Integer>          filterIndices;
  /**
   * The number of leading cursor rows hidden from the queue: row = index + baseIndex, and the
   * cursor count is reduced by it.
   */
  private Integer baseIndex;
  /**
   * Becomes true once a changed-item broadcast succeeds; until then fetchCurrentItem retries the
   * broadcast on every call.
   */
  private boolean changeMessageSent;
  /**
   * Sets the ready flag for cursor mode: errors make the queue not ready, and changes make it
   * ready and broadcast the full count as added.
   */
  ListItemCursor.CursorListener   listListener    = new ListItemCursor.CursorListener () {
                                                    
                                                    @Override
                                                    public void onError(ListItemCursor listitemcursor, Throwable throwable)
                                                    {
                                                      ready = false;
                                                    }
                                                    
                                                    @Override
                                                    public void onChanged(ListItemCursor listitemcursor)
                                                    {
                                                      ready = true;
                                                      sendQueueMessage(getCount(), getCount(), null);
                                                    }
                                                  };
  ArrayList<BeamInfo>             items           = null;
  /**
   * Cursor-backed items keyed by the mapped item index, bounded at 100 entries; evicted rows are
   * read from the cursor again on demand.
   */
  com.google.common.cache.Cache<Integer, BeamInfo> itemCache       = CacheBuilder
                                                      .newBuilder()
                                                      .maximumSize(100L)
                                                      .build();
  /**
   * Tri-state: null until the cursor reports, and isReady() treats null as not ready.
   */
  Boolean                         ready           = null;
  ListItemCursor            cursor          = null;
  /**
   * True when the queue was started by a play-now item; canAppend then refuses further items.
   */
  boolean                         external        = false;
  ObjectType                      objectType      = ObjectType.ITEM;
  /**
   * The position in play order; while shuffled it indexes shuffledIndices, otherwise it is the
   * queue position.
   */
  Integer                          playIndex       = 0;
  /**
   * position where shuffle play was started
   */
  Integer                          randomStartIndex= null;
  
  /**
   * reset() leaves this setting unchanged.
   */
  private RepeatMode              repeatMode      = RepeatMode.REPEAT_NONE;
  
  public PlayQueue()
  {
  }
  
  /**
   * Appends a batch if its first item passes canAppend; the first batch into an empty list also
   * fixes the queue's object type and external flag. Returns true only when items were added.
   */
  public boolean add(ArrayList<BeamInfo> newItems)
  {
    boolean ok = false;
    
    if (newItems != null && !newItems.isEmpty())
    {
      BeamInfo beamInfo = newItems.get(0);
      if (canAppend(beamInfo))
      {
        if (items == null)
        {
          ObjectType newListType = beamInfo.getObjectClass().getObjectType();
          if (newListType == null)
          {
            // An item without an object type rejects the whole batch and leaves the queue empty.
            return false;
          }
          objectType = newListType;
          external = beamInfo.isPlayNow();
          items = new ArrayList ();
        }
        
        // Shuffle is turned off so playIndex becomes a queue position while the list grows;
        // turning it back on builds a fresh shuffle over the new count.
        boolean isShuffled = shuffledIndices != null;
        if (isShuffled)
        {
          setRandom(false);
        }
        
        //add order to keep current order
        if (order != null)
        {
          // Newly added items go to the end in their given order; e.g. with items of size 3, order
          // [2,0,1] and 2 new items, 3 and 4 are appended, giving [2,0,1,3,4].
          int count = getCount();
          int newCount = count + newItems.size(); 
          int insertIndex = items.size();
          while (order.size() < newCount) {
            order.add(insertIndex);
            insertIndex++;
          }
        }
        
        items.addAll(newItems);
        if (isShuffled)
        {
          setRandom(true);
        }
        ok = true;
        int addedSize = newItems.size();
        String title = null;
        // A title is broadcast only for a single added item.
        if (addedSize == 1) {
          title = beamInfo.getTitle();
        }
        sendQueueMessage(getCount(), addedSize, title);
        
      }
    }
    else
    {
      Logger.warn(LOG_TAG, "add() adding empty list to queue");
    }
    
    return ok;
    
  }
  
  /**
   * An empty queue accepts anything. Otherwise the item must not be play-now, the queue must not
   * be external or cursor-backed, and the object types must match.
   */
  public boolean canAppend(BeamInfo beamInfo)
  {
    if (beamInfo != null)
    {
      return getCount() <= 0 ||
          !beamInfo.isPlayNow() && external == beamInfo.isPlayNow() && 
          cursor == null &&
          (objectType == null || objectType.equals(beamInfo.getObjectClass().getObjectType()));
    }
    return false;
  }
  
  /**
   * Replaces the queue with the children of a library bookmark. The count stays 0 until the cursor
   * listener reports a change.
   */
  public void open(Bookmark bookmark, ObjectType objectType2)
  {
    reset();
    this.objectType = objectType2;
    this.external = false;
    
    // These checks run after reset(), so a null argument still leaves the queue cleared.
    if (bookmark == null) throw new NullPointerException("Bookmark has to be set");
    if (this.objectType == null) throw new NullPointerException("ObjectType has to be set");
    try
    {
      LibraryNavigation navigation = new LibraryNavigation("", bookmark, -1);
      if (cursor != null)
      {
        cursor.getListeners().clear();
        ready = null;
        baseIndex = 0;
      }
      // If resolving throws, the error is only printed and cursor stays null, leaving an empty
      // queue.
      cursor = TwonkySDK.library.resolveNavigation(navigation);
      cursor.getListeners().add(listListener);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Precedence is order, then items, then a ready cursor minus baseIndex.
   */
  public int getCount()
  {
    int count = 0;
    if (order != null)
    {
      count = order.size();
    }
    else if (items != null)
    {
      count = items.size();
    }
    else if (cursor != null && isReady())
    {
      count = cursor.getCount() - baseIndex;
    }
    Logger.verbose(LOG_TAG, "getCount() " + count);
    return count;
  }
  
  /**
   * Converts the play position to a queue position; a position outside shuffledIndices yields
   * null.
   */
  public Integer getCurrentIndex()
  {
    Integer currentIndex = playIndex;
    if (shuffledIndices != null && currentIndex != null)
    {
      try {
        currentIndex = shuffledIndices.get(currentIndex);
      } catch (IndexOutOfBoundsException e) {
        currentIndex = null;
      }
    }
    Logger.verbose(LOG_TAG, "getCurrentIndex() " + currentIndex);
    return currentIndex;
  }

  public BeamInfo getCurrentItem()
  {
    return fetchCurrentItem(false);
  }

  /**
   * forceLoad lets a cursor read retry for up to about ten seconds; see loadItem.
   */
  public BeamInfo fetchCurrentItem(boolean forceLoad)
  {
    Integer currentIndex = getCurrentIndex();
    BeamInfo item = loadItem(currentIndex, forceLoad);
    if (!changeMessageSent) {
      changeMessageSent  = sendQueueItemChangedMessage(item);
    }
    return item; 
  }
  
  public Integer getIndex()
  {
    Logger.verbose(LOG_TAG, "getIndex() " + playIndex);
    return playIndex;
  }

  public BeamInfo getItem(Integer index)
  {
    return loadItem(index, false);
  }

  /**
   * Maps the queue position through order and filterIndices; any out-of-range step turns the index
   * into null, which yields a null item.
   */
  private BeamInfo loadItem(Integer index, boolean forceLoad)
  {
    Logger.verbose(LOG_TAG, "getItem() " + index + " blocking " + forceLoad);
    if (order != null && index != null)
    {
      try
      {
        index = order.get(index);
      }
      catch (IndexOutOfBoundsException ex)
      {
        index = null;
      }
    }
    if (filterIndices != null) {
      try {
        index = filterIndices.get(index);
      } catch (IndexOutOfBoundsException ex) {
        index = null;
      }
    }
    BeamInfo beamInfo = null;
    if (items != null)
    {
      try {
        // A null index throws NullPointerException here; it is caught, and the result is null.
        beamInfo = items.get(index.intValue());
      } catch (IndexOutOfBoundsException ex) {
        Logger.warn(LOG_TAG, "getItem() array IndexOutOfBoundsException with index " + index);
      } catch (NullPointerException ex) {
        Logger.warn(LOG_TAG, "getItem() array NullPointerException with index " + index);
      }
    }
    // Cursor mode: reads through the cache, and while the item is null waits 1 s between attempts.
    if (cursor instanceof ListItemCursor && isReady() && index != null)
    {
      int count = 0;
      boolean tryAgain = true;
      while (tryAgain)
      {
        try
        {
          if (getCount() > 0) {
            final Integer index2 = index;
            beamInfo = itemCache.get(index, new Callable<BeamInfo>() {
            
              @Override
              public BeamInfo call() throws Exception {
                return loadFromCursor();
              }

              // stores the loaded item in the cache itself and returns it; null (nothing cached) while its row is still loading
              private BeamInfo loadFromCursor()
              {
                Logger.verbose(LOG_TAG, "getItem call " + String.valueOf(index2));
                BeamInfo beamInfo = null;
                if (cursor.moveToPosition(index2 + baseIndex))
                {
                  ListItem listItem = cursor.getItem();
                  if (listItem != null)
                  {
                    beamInfo = BeamInfoFactory.createBeamInfoFromListItem(listItem);
                    
                    itemCache.put(index2, beamInfo);
                  }
                }
                return beamInfo;
              }
            });
          } else {
            Logger.debug(LOG_TAG, "getItem list is empty");
          }
          // Without forceLoad, a null result gets one more try (count 0 only). With forceLoad,
          // tries continue while count < 10, for 11 attempts in all. A null here arises when the
          // list is empty.
          tryAgain = beamInfo == null && (count <= 0 || forceLoad && count < 10);
        }
        catch (ExecutionException ex) {
          tryAgain = false;
          Logger.debug(LOG_TAG, "getItem ExecutionException");
        } catch (CacheLoader.InvalidCacheLoadException ex1) {
          tryAgain = count < 0 || forceLoad && count < 10;
          Logger.debug(LOG_TAG, "getItem InvalidCacheLoadException");
        }
        if (tryAgain)
        {
          try
          {
            // The sleep blocks the calling thread; an interrupt stops the retries.
            Thread.sleep(1000);
            Logger.debug(LOG_TAG, "getItem() try again, loops " + count);
          } catch (InterruptedException ex) {
            tryAgain = false;
            Logger.debug(LOG_TAG, "getItem() iterrupted");
          }
        }
        count++;
      }
    }
    return beamInfo;
  }
  
  /**
   * Advances unless the mode is REPEAT_SINGLE. It wraps to 0 at the end when repeating the queue
   * or shuffled, and broadcasts the new item whenever the position moved or wrapped.
   */
  public BeamInfo getNextItem()
  {
    Logger.verbose(LOG_TAG, "getNextItem() " + (playIndex + 1));
    boolean remove = !repeatMode.equals(RepeatMode.REPEAT_SINGLE);
    if (remove)
    {
      playIndex ++;
    }
    if (repeatMode.equals(RepeatMode.REPEAT_QUEUE) || shuffledIndices != null)
    {
      if (playIndex.compareTo(getCount()) >= 0) //reset index if it is bigger than count
      {
        playIndex = 0;
        remove = true;
      }
    }
    BeamInfo item;
    // A shuffle with REPEAT_NONE ends after one full cycle. E.g. shuffled [2,0,1] started on item
    // 0 gives start position 1; the next items are 1 and 2, and reaching position 1 again returns
    // an empty BeamInfo.
    if (shuffledIndices != null && repeatMode.equals(RepeatMode.REPEAT_NONE) && playIndex.equals(randomStartIndex))
    {
      item = new BeamInfo(); //set empty item at the end of shuffle play
    }
    else
    {
      Logger.verbose(LOG_TAG, "getNextItem() " + playIndex);
      item = fetchCurrentItem(true);
      if (remove)
      {
        changeMessageSent = sendQueueItemChangedMessage(item);
      }
    }
    return item;
  }

  public ObjectType getObjectType()
  {
    return objectType;
  }
  
  /**
   * No wrap: at position 0 it returns null without changing anything.
   */
  public BeamInfo getPrevItem()
  {
    Logger.verbose(LOG_TAG, "getPrevItem() " + (playIndex - 1));
    BeamInfo item;
    if (playIndex <= 0)
    {
      item = null;
    }
    else
    {
      playIndex --;
      item = fetchCurrentItem(true);
      changeMessageSent = sendQueueItemChangedMessage(item);
    }
    return item;
  }

  /**
   * Unseeded, so each shuffle differs.
   */
  private Random createRandom()
  {
    return new Random();
  }
  
  public RepeatMode getRepeat()
  {
    Logger.verbose(LOG_TAG, "getRepeat() " + repeatMode);
    return repeatMode;
  }

  /**
   * Compares the raw play position and ignores repeat-mode wrapping.
   */
  public boolean hasNext()
  {
    return getCount() > getIndex() + 1;
  }
  
  public boolean hasPrevious()
  {
    return getIndex() > 0;
  }
  
  public boolean isRandom()
  {
    Logger.verbose(LOG_TAG, "isRandom() " + (shuffledIndices != null));
    return shuffledIndices != null;
  }

  /**
   * In list mode, ready means items exist; in cursor mode it is the listener's flag.
   */
  public boolean isReady()
  {
    boolean ready = items != null;
    if (cursor instanceof ListItemCursor)
    {
      ready = this.ready != null ? this.ready : false;
    }
    Logger.verbose(LOG_TAG, "isReady() " + ready);
    
    return ready;
  }
  
  /**
   * Moves the entry at queue position oldIndex to newIndex and shifts the ones between them; the
   * order mapping is created first if needed.
   */
  public void move(Integer oldIndex, Integer newIndex)
  {
    Logger.verbose(LOG_TAG, "move() " + oldIndex + " to " + newIndex);
    if (order == null) {
      int count = getCount();
      order = new ArrayList ();
      int counter = 0;
      while (order.size() < count) {
        order.add(counter);
        counter++;
      }
    }
    boolean isShuffled = shuffledIndices != null;
    if (isShuffled)
    {
      setRandom(false);
    }
    // Keeps playIndex on the same item. E.g. with playIndex 1 and a move 0→2, the item slides down
    // to position 0.
    if (oldIndex.equals(playIndex)) {
      playIndex = newIndex;
    } else
    {
      if ((newIndex >= playIndex) && (oldIndex < playIndex)) {
        playIndex --;
      }
      else if ((oldIndex > playIndex) && (newIndex <= playIndex)) {
        playIndex ++;
      }
    }
    // Moving forward rotates left; e.g. for [0,1,2,3] and 0→2, subList(0,3) becomes [1,2,0],
    // giving [1,2,0,3].
    if (newIndex > oldIndex) {
      Collections.rotate(order.subList(oldIndex, newIndex + 1), -1);
    } else {
      Collections.rotate(order.subList(newIndex, oldIndex + 1), 1);
    }
    if (isShuffled)
    {
      setRandom(true);
    }
  }
  
  /**
   * Removes a queue position by dropping it from order; the underlying items and cache stay
   * untouched.
   */
  public boolean remove(Integer removeIndex)
  {
    Logger.verbose(LOG_TAG, "remove() " + removeIndex);
    if (order == null) {
      int count = getCount();
      order = new ArrayList ();
      int counter = 0;
      while (order.size() < count) {
        order.add(counter);
        counter++;
      }
    }
    Integer currentIndex = getCurrentIndex();
    Logger.verbose(LOG_TAG, "remove() currentIndex before remove" + currentIndex);
    Logger.verbose(LOG_TAG, "remove() playIndex before remove" + playIndex);
    // Refuses to remove the item now playing and returns false.
    if (currentIndex.equals(removeIndex))
      return false;
    boolean isShuffled = shuffledIndices != null;
    if (isShuffled)
    {
      setRandom(false);
    }
    // intValue() selects remove(int) by position rather than remove(Object) by value.
    order.remove(removeIndex.intValue());
    // E.g. playing position 2 and removing 0 moves playIndex to 1, so it stays on the same item.
    if (getCurrentIndex() > removeIndex) {
      playIndex --;
    }
    if (isShuffled)
    {
      setRandom(true);
    }
    sendQueueMessage(order.size(), 0, null);
    Logger.verbose(LOG_TAG, "remove() currentIndex after remove " + getCurrentIndex());
    Logger.verbose(LOG_TAG, "remove() playIndex after remove" + playIndex);

    return true;
  }

  /**
   * Clears the content, mappings and position, and broadcasts a count of 0; repeat mode, object
   * type and the external flag are kept.
   */
  public void reset()
  {
    Logger.verbose(LOG_TAG, "reset() ");
    items = null;
    if (cursor != null)
    {
      cursor.getListeners().clear();
    }
    cursor = null;
    itemCache.invalidateAll();
    ready = null;
    filterIndices = null;
    shuffledIndices = null;
    order = null;
    playIndex = 0;
    baseIndex = 0;
    sendQueueMessage(0, 0, null);
  }
  
  /**
   * Both send methods use the same action; this one carries the count, the number added and an
   * optional title.
   */
  public void sendQueueMessage(int count, int addedItemsCount, String title) {
    Logger.verbose(LOG_TAG, "sendQueueMessage() count " + count + " addded count " + addedItemsCount + " title " + title);
    if (context != null) {
      Intent intent = new Intent("com.pv.twonkybeam.player.queuemaster.active");
      intent.putExtra("com.pv.twonkybeam.player.queuemaster.active.itemcount", count);
      intent.putExtra("Twonky Beam Added Queue Items", addedItemsCount);
      if (!TextUtils.isEmpty(title)) {
        intent.putExtra("Twonky Beam Added Queue Item Title", title);
      }
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }
  
  /**
   * Returns whether a broadcast was actually sent, which callers store in changeMessageSent.
   */
  public boolean sendQueueItemChangedMessage(BeamInfo item) {
    Logger.verbose(LOG_TAG, "sendQueueItemChangedMessage() " + (item != null ? item.getTitle() : "null"));
    if (context != null && item != null)
    {
      Intent intent = new Intent("com.pv.twonkybeam.player.queuemaster.active");
      intent.putExtra("com.pv.twonkybeam.player.queuemaster.active.item", item);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      return true;
    }
    return false;
  }

  /**
   * Shuffle is toggled so the shuffle list is rebuilt over the count this offset produces.
   */
  public void setBaseIndex(Integer baseIndex2)
  {
    Logger.verbose(LOG_TAG, "setBaseIndex() " + baseIndex2);
    boolean isShuffled = shuffledIndices != null;
    if (isShuffled)
    {
      setRandom(false);
    }
    this.baseIndex = baseIndex2;
    if (isShuffled)
    {
      setRandom(true);
    }
  }

  /**
   * The index is a queue position: shuffle is off while it is set, then the position is converted
   * to its place in a fresh shuffle.
   */
  public void setIndex(Integer i)
  {
    Logger.verbose(LOG_TAG, "setIndex() " + i);
    
    boolean isShuffled = shuffledIndices != null;
    if (isShuffled)
    {
      setRandom(false);
    }
    playIndex = i;
    if (isShuffled)
    {
      setRandom(true);
    }
    changeMessageSent = sendQueueItemChangedMessage(getCurrentItem());
  }

  /**
   * Turning shuffle off converts playIndex back to a queue position; turning it on shuffles
   * 0..count-1 anew and moves playIndex to the current item's new place.
   */
  public void setRandom(boolean random)
  {
    Logger.debug(LOG_TAG, "setRandom() " + random);
    if (!random)
    {
      //before we deleted the random list, recalculate playIndex to stay on the current item
      if (shuffledIndices != null && playIndex != null && playIndex >= 0)
      {
        playIndex  = shuffledIndices.get(playIndex);
      }
      shuffledIndices = null;
      randomStartIndex = null;
    } else {
      Random generator = createRandom();
      shuffledIndices = new ArrayList ();
      int index = 0;
      while (shuffledIndices.size() < getCount())
      {
        shuffledIndices.add(index);
        index++;
      }
      
      Collections.shuffle(shuffledIndices, generator);
      
      // indexOf gives -1 if the position is not in range, e.g. for an empty queue; the playIndex
      // >= 0 check above then skips the conversion.
      playIndex = shuffledIndices.indexOf(playIndex);
      // Records where this cycle began, for the end-of-shuffle check in getNextItem.
      randomStartIndex = playIndex;
      Logger.debug(LOG_TAG, "setRandom() playIndex " + playIndex);
    }
  }

  public void setRepeat(RepeatMode repeatMode2)
  {
    Logger.verbose(LOG_TAG, "setRepeat() " + repeatMode2);
    repeatMode = repeatMode2;
  }

  public void setContext(Context context2)
  {
    context = context2;
  }

  
}
