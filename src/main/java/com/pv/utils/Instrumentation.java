package com.pv.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Simple statistics tracking and reporting.
 */
public class Instrumentation {

  /**
   * Create and start/stop this to measure elapsed time for some code. Measuring only takes
   * place while the AppFlags.instrumented flag is on.
   */
  public static class Stopwatch {
    public enum TimeScale {SECONDS, MILLISECONDS, NANOSECONDS};

    private long startTime;
    private TimeScale timeScale;
    private String name;

    private Stopwatch() {
      // A start time of 0 marks the stopwatch as not running. isRunning() and stop() both rely on
      // this.
      this.startTime = 0l;
      this.timeScale = TimeScale.MILLISECONDS;
      name = null;
    }

    /** Constructor. */
    private Stopwatch(String name) {
      this();
      this.name = name;
    }

    /**
     * Starts the stopwatch running. There are no restrictions on how many times start() can be
     * called as long as each is followed by a stop() to allow nested measuring.
     */
    public Stopwatch start() {
      // With the flag off, startTime is left as it was, so a later stop() still returns 0.
      if (AppFlags.instrumented)
        startTime = now();

      return this;
    }

    /** Returns true if the stopwatch is running. */
    public boolean isRunning() {
      // Every clock reading in the chosen scales is positive, so only 0 reads as stopped.
      return startTime > 0 ? true : false;
    }

    /**
     * Stops the stopwatch running, calculates the elapsed time in the current scale and returns
     * the elapsed time, and records the time in the global registry if stopwatch has a name.
     *
     * Note that stop() will return 0 if start() has not been called.
     */
    public long stop() {
      long elapsed = 0;

      if (AppFlags.instrumented) {
        if (isRunning()) {
          elapsed = now() - startTime;
          // Resetting to 0 means a second stop() without a new start() returns 0 and records
          // nothing.
          startTime = 0;

          // Unnamed stopwatches, with a null or empty name, only return the elapsed time and add
          // nothing to the registry.
          if (name != null && name.length() > 0) {
            Instrumentation.getInstance().getStats(name).record(elapsed);
          }
        }
      }

      return elapsed;
    }

    /** Returns the current time in the scale of choice. */
    private long now() {
      long time = 0;

      if (timeScale == TimeScale.NANOSECONDS) {
        time = System.nanoTime();
      } else if (timeScale == TimeScale.SECONDS) {
        // Seconds are truncated before subtracting. Starting at 1999 ms and stopping at 2001 ms
        // gives 2 - 1 = 1.
        time = System.currentTimeMillis() / 1000;
      } else {
        time = System.currentTimeMillis();
      }

      return time;        
    }
  }

  /**
   * Container class used to hold aggregated results. Note that its record(), getAverage(),
   * getTotal() methods are not synchronized.
   */
  public static class Statistics {
    private long min;
    private long max;
    private int count;
    private long average;
    private long total;
    private String name;
    private ArrayList<Long> values;

    private Statistics(String identifier) {
      min = 0;
      max = 0;
      count = 0;
      average = 0;
      total = 0;
      name = identifier;
      values = new ArrayList<Long>();
    }

    /** Adds a new value to the aggregation. */
    public void record(long value) {
      // The first value seeds min, max and average, so the zero initial values never win Math.min
      // or Math.max.
      if (count > 0) {
        min = Math.min(min, value);
        max = Math.max(max, value);
        // The running mean is truncated at each step. With an average of 10 over 2 values and a
        // new value of 15, (20 + 15) / 3 = 11.
        average = (average * count + value) / (count + 1); 
      } else {
        average = value;
        max = value;
        min = value;
      }

      ++count;
      total += value;

      // Every value is kept for getMedian(), so memory grows with the count.
      values.add(new Long(value));
    }

    /** Returns the identifier passed in to constructor. */
    public String getName() {
      return name;
    }

    /** Returns the number of values supplied to the record() method. */
    public int getCount() {
      return count;
    }

    /**
     * Returns the minimum value passed to record(). Calling this method before calling getCount() > 0
     * results in an exception being thrown.
     */
    public long getMin() {
      if (count <= 0) {
        throw new IllegalStateException("Can't get minimum value when no values were reported.");
      }

      return min;
    }

    /**
     * Returns the maximum value passed to record(). Calling this method before calling getCount() > 0
     * results in an exception being thrown.
     */
    public long getMax() {
      if (count <= 0) {
        throw new IllegalStateException("Can't get maximum value when no values were reported.");
      }

      return max;
    }

    /**
     * Returns the average of all values passed to record(). Calling this method before calling getCount() > 0
     * results in an exception being thrown.
     */
    public long getAverage() {
      if (count <= 0) {
        throw new IllegalStateException("Can't get average value when no values were reported.");
      }

      return average;
    }

    /**
     * Returns the median of all values passed to record(). Calling this method before calling getCount() > 0
     * results in an exception being thrown.
     */
    public long getMedian() {
      long median = 0;

      if (count > 1) {
        // Sort the list of all recorded values into increasing order and return
        // the value in the middle.
        Collections.sort(values, new Comparator() {
          public int compare(Object lh, Object rh) {
            return ((int)((Long) lh).longValue() - (int)((Long) rh).longValue());
          }
        });

        // For an even count this takes the upper of the two middle values. A count of 4 uses index
        // 2.
        median = values.get(count / 2);
      } else if (count == 1) {
        // If there was only one recorded value, return it.
        median = values.get(0);
      } else {
        throw new IllegalStateException("Can't get average value when no values were reported.");
      }

      return (median);
    }

    /**
     * Returns the total of all values passed to record().
     */
    public long getTotal() {
      return total;
    }

    /** Returns a comma-delimited list of all values derived by all of the other getX() methods. */
    public String toString() {
      if (count > 0) {
        return getName() + ": count=" + getCount() + ", min=" + getMin() + ", max=" + getMax() + ", average=" + getAverage() + ", median=" + getMedian() + ", total=" + getTotal() + ".";
      } else {
        return getName() + ": count=" + getCount() + ".";
      }
    }
  }

  /** Singleton instance of this class. */
  private static Instrumentation instance = null;

  /** Container of all the Statistics objects, keyed and sorted by name. */
  private TreeMap<String,Statistics> statsByName;

  /** Constructs a new object; private because this class IS a singleton. */
  private Instrumentation() {
    // Keys are ordered by String.compareTo, which is the order toString() lists them in.
    statsByName = new TreeMap<String,Statistics>(new Comparator() {
      public int compare(Object lh, Object rh) {
        return compareNames((String) lh, (String) rh);
      }

      public int compareNames(String strLeft, String strRight) {
        return strLeft.compareTo(strRight);
      }
    });
  }

  /**
   * Returns the singleton instance of this class. The instance is created the first time
   * the method is called.
   */
  public static Instrumentation getInstance() {
    if (instance == null) {
      instance = new Instrumentation();
    }

    return instance;
  }

  /**
   * Returns the statistics matching the given name; if no statistics exist with the
   * given name, then empty statistics are created.
   */
  public synchronized Statistics getStats(String name) {
    // Entries are created on first request, so any new stopwatch name adds an entry when it stops.
    if (!statsByName.containsKey(name)) {
      statsByName.put(name, new Statistics(name));
    }

    return statsByName.get(name);
  }

  /** Returns a newly created, not yet started Stopwatch with the given name. */
  public Stopwatch newStopwatch(String name) {
    return new Stopwatch(name);
  }

  /**
   * Generates a String representation of all Statistics recorded thus far; empty unless
   * AppFlags.instrumented is on.
   */
  public synchronized String toString() {
    String desc = "";
    
    // This is empty while the flag is off, even if statistics were recorded earlier.
    if (AppFlags.instrumented) {
      desc = new String();
      Iterator<String> iter = statsByName.keySet().iterator();
      while (iter.hasNext()) {
        // Each entry ends with a carriage return, not a newline.
        desc += statsByName.get(iter.next()).toString() + "\r";
      }
    }

    return desc;
  }
}
