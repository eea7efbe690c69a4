/*
 * Callback pair that is told when a custom URI action starts and when it ends.
 */
package com.pv.twonkybeam;

import com.pv.twonkybeam.customURI.CustomUriAction;

public interface CustomUriActionListener {
    void onCustomUriStart(CustomUriAction action);
    void onCustomUriEnd(CustomUriAction action);
}
