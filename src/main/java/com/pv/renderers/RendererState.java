/*
 * A process-wide int, starting at 0, that is written under the class lock.
 */
package com.pv.renderers;

/**
 * Holds the state of the renderer session; 0 means no session.
 */
public class RendererState {
    private static int state = 0;

    public static synchronized void setState(int newState) {
        state = newState;
    }
}
