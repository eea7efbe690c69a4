/*
 * A mutable box whose public Value field carries a String, which may be null, back to the caller.
 */
package com.pv.types;

/**
 * Holder through which the native binding hands back a String value.
 */
public class tm_string_class_j {
    public String Value;

    public tm_string_class_j(String value) {
        Value = value;
    }
}
