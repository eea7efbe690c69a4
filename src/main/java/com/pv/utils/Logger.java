/*
 * Sends messages to android.util.Log at the debug, error, info, warn and verbose levels, each with
 * an optional Throwable, only while AppFlags.debuggable or the package-private enabled flag is
 * true. Otherwise each call does nothing. Both flags are read on every call, so setting enabled
 * takes effect at once.
 */
package com.pv.utils;

import android.util.Log;

/**
 * Wrapper class for android.util.Log that decides which statements to log based
 * on AppFlags.debuggable and its own enabled flag.
 */
public class Logger {

  /** May be set within the package if logging support is needed in release code. */
  static boolean enabled = false;

  /**
   * All eleven methods repeat this same check, so a change to the logging condition must be made
   * in each one.
   */
  static public void debug(String tag, String msg) {
    if (AppFlags.debuggable || enabled) {
      Log.d(tag, msg);
    }
  }

  static public void error(String tag, String msg) {
    if (AppFlags.debuggable || enabled) {
      Log.e(tag, msg);
    }
  }

  static public void info(String tag, String msg) {
    if (AppFlags.debuggable || enabled) {
      Log.i(tag, msg);
    }
  }

  static public void warn(String tag, String msg) {
    if (AppFlags.debuggable || enabled) {
      Log.w(tag, msg);
    }
  }

  static public void verbose(String tag, String msg) {
    if (AppFlags.debuggable || enabled) {
      Log.v(tag, msg);
    }
  }

  static public void debug(String tag, String msg, Throwable tr) {
    if (AppFlags.debuggable || enabled) {
      Log.d(tag, msg, tr);
    }
  }

  static public void error(String tag, String msg, Throwable tr) {
    if (AppFlags.debuggable || enabled) {
      Log.e(tag, msg, tr);
    }
  }

  static public void info(String tag, String msg, Throwable tr) {
    if (AppFlags.debuggable || enabled) {
      Log.i(tag, msg, tr);
    }
  }

  static public void warn(String tag, String msg, Throwable tr) {
    if (AppFlags.debuggable || enabled) {
      Log.w(tag, msg, tr);
    }
  }

  static public void verbose(String tag, String msg, Throwable tr) {
    if (AppFlags.debuggable || enabled) {
      Log.v(tag, msg, tr);
    }
  }

  static public String getStackTrace(Throwable tr) {
    String trace = "";

    // When logging is off, no trace is built and callers get an empty string, not null, so they
    // can concatenate it without a check.
    if (AppFlags.debuggable || enabled) {
      trace = Log.getStackTraceString(tr);
    }

    return trace;
  }
}
