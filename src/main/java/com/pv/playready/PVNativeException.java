/*
 * Checked exception that carries only a message describing the native failure.
 */
package com.pv.playready;

/**
 * Thrown when the native PlayReady utility fails or does not offer a call.
 */
public class PVNativeException extends Exception {

  public PVNativeException(String message) {
    super(message);
  }
}
