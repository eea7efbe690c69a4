/*
 * Single callback that receives a list item's position as an Integer.
 */
package com.pv.twonkybeam.player.av.queue;

public interface ItemRemover {

	void removeItem(Integer position);

}
