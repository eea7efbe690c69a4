package com.pv.twonkybeam.common;

/**
 * Platform values the app builds its own views from.
 */
public interface CommonHelper {
    /** Text color of a notification's title. */
    int getTitleColor();

    /** Text color of a notification's text. */
    int getTextColor();
}
