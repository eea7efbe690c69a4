/*
 * Out parameter: the callee returns a boolean by writing Value.
 */
package com.pv.playready;

/**
 * Mutable holder for one boolean in the public field Value.
 */
public class BooleanHolder {

  public boolean Value;

  public BooleanHolder(boolean value) {
    Value = value;
  }
}
