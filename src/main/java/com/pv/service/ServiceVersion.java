package com.pv.service;

/**
 * Version number of a ServiceProvider.
 * The format is VVV.MMMMM.RRRRR.BBBBB, but each part only supports
 * up to 2 ^ 31 - 1 (ie a 31 bit value)
 */
public final class ServiceVersion implements Comparable {


  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException for anything that is not a ServiceVersion.
    return compareVersion((ServiceVersion)o);
  }



  /**
   * Checks if a target version is within range, as defined
   * by the various min/max version properties.
   * @param offeredMinVersion min version number to offer
   * @param offeredVersion max version number to offer
   * @param minVersion min version number looking for
   * @param version max version number looking for
   * @return true if the set of offered versions is within range, false
   * otherwise.
   */
  public static boolean isVersionInRange(ServiceVersion offeredMinVersion,
                                         ServiceVersion offeredVersion,
                                         ServiceVersion minVersion,
                                         ServiceVersion version) {
    int v1, v2;

    // if offeredVersion is less than minVersion, then not
    // matching here.
    v1 = (offeredVersion != null && minVersion != null ?
      minVersion.compareVersion(offeredVersion) : 0);
    // A null offeredVersion or minVersion skips the lower-bound check.
    boolean lessThanMin = (v1 > 0);

    // if offeredMinVersion is greater than version (or there
    // is no version), then not matching here.
    v2 = (offeredMinVersion != null ?
      ((version == null) ? -1 :
        version.compareVersion(offeredMinVersion)) : 0);
    boolean greaterThanMax = (v2 < 0);

    return (!lessThanMin && !greaterThanMax);
  }

  /**
   * Create from format VVV.MMMMM.RRRRR.BBBBB
   * @param vmrb VVV, VVV.MMMMM, VVV.MMMMM.RRRRR or VVV.MMMMM.RRRRR.BBBBB
   */
  public ServiceVersion(String vmrb) {
    int a = 0, b = 0, c = 0, d = 0;

    int nxt = 0, pos = 0;
    // Requires pos > 0: a leading '.' falls through to parseInt on the whole string and throws
    // NumberFormatException, as do empty segments like "1..2" or "1.".
    if ((pos = vmrb.indexOf('.', nxt)) > 0) {
      a = Integer.parseInt(vmrb.substring(nxt, pos));
      if ((pos = vmrb.indexOf('.', nxt = (pos + 1))) > 0) {
        b = Integer.parseInt(vmrb.substring(nxt, pos));

        // now for either c or d
        if ((pos = vmrb.indexOf('.', nxt = (pos + 1))) > 0) {
          c = Integer.parseInt(vmrb.substring(nxt, pos));

          // just expecting 1 more...
          nxt = pos + 1;
          // A fifth part, as in "1.2.3.4.5", is rejected.
          if ((pos = vmrb.indexOf('.', nxt)) >= 0) {
            throw new IllegalArgumentException();
          } else {
            d = Integer.parseInt(vmrb.substring(nxt));
          }
        } else {
          c = Integer.parseInt(vmrb.substring(nxt));
        }
      } else {
        b = Integer.parseInt(vmrb.substring(nxt));
      }
    } else {
      a = Integer.parseInt(vmrb);
    }
    this.major = a;
    this.minor = b;
    this.patch = c;
    this.build = d;
    // parseInt accepts "-1", so negatives are rejected only here.
    if (this.major < 0 || this.minor < 0
        || this.patch < 0 || this.build < 0) {
      throw new NumberFormatException("negative values not allowed");
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(major);
    buf.append('.');
    buf.append(minor);
    buf.append('.');
    buf.append(patch);
    buf.append('.');
    buf.append(build);
    return buf.toString();
  }

  @Override
  public int hashCode() {
    return ((major * 7) + (minor * 13) + (patch * 23) + (build * 43));
  }

  @Override
  public boolean equals(Object o) {
    boolean matches = true;
    if (o == this) {
      matches = true;
    } else if (!(o instanceof ServiceVersion)) {
      matches = false;
    } else {
      ServiceVersion that = (ServiceVersion)o;
      if (that.major != this.major
          || that.minor != this.minor
          || that.patch != this.patch
          || that.build != this.build) {
        matches = false;
      }
    }
    return matches;
  }

  /**
   * Compares two versions.
   * @param o another ServiceVersion object
   * @return a negative value if this object comes before, a positive
   * value if this object comes after, or 0 if they match.
   */
  public int compareVersion(ServiceVersion o) {
    int result;
    // Parts are never negative, so these differences cannot overflow; only the sign is meaningful.
    // A null argument throws NullPointerException.
    if ((result = (this.major - o.major)) == 0) {
      if ((result = (this.minor - o.minor)) == 0) {
        if ((result = (this.patch - o.patch)) == 0) {
          result = (this.build - o.build);
        }
      }
    }
    return result;
  }

  public final int major;
  public final int minor;
  public final int patch;
  public final int build;
}
