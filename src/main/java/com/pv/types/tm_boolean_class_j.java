/*
 * A mutable box whose public Value field carries a boolean back to the caller.
 */
package com.pv.types;

/**
 * Holder through which the native binding hands back a boolean value.
 */
public class tm_boolean_class_j {
    public boolean Value;

    public tm_boolean_class_j(boolean value) {
        Value = value;
    }
}
