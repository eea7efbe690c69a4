/*
 * A box with a public, rewritable Value through which an int is passed back.
 */
package com.pv.types;

/**
 * Holder through which the native binding hands back a int value.
 */
public class tm_int32_class_j {
    public int Value;

    public tm_int32_class_j(int value) {
        Value = value;
    }
}
