/*
 * A box with a public, rewritable Value through which a long is passed back.
 */
package com.pv.types;

/**
 * Holder through which the native binding hands back a long value.
 */
public class tm_int64_class_j {
    public long Value;

    public tm_int64_class_j(long value) {
        Value = value;
    }
}
