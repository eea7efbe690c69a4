/*
 * Out parameter for an int; Value is 0 until something writes it.
 */
package com.pv.playready;

import java.io.Serializable;

/**
 * Serializable mutable holder for one int in the public field Value.
 */
public class IntHolder implements Serializable {

  public int Value;

}
