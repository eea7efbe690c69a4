/*
 * Wraps one renderer list item in a single-element RendererInfo list, the payload
 * RendererDiscovery broadcasts on found and lost events.
 */
package com.pv.twonkybeam;

import com.pv.twonkysdk.list.ListItem;

import java.util.ArrayList;

public class RendererInfoList
{
   public static ArrayList<RendererInfo> toRendererInfoList( ListItem dmr )
   {
      ArrayList<RendererInfo> list = new ArrayList<RendererInfo>();
      list.add( new RendererInfo(dmr) );
      return list;
   }
}
