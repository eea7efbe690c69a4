/*
 * Describes a service by type, name, version bounds and provider identity. It can be built from
 * explicit values, copied from another spec, or read from a field's @ServiceField annotation. Both
 * the explicit and the field paths reject a version lower than minVersion. matches tests whether
 * this spec satisfies a requested one, while equals and hashCode compare all five fields. toString
 * wraps the output of appendFields, which subclasses extend.
 */
package com.pv.service;

import java.lang.reflect.Field;

/**
 * Base specification for anything acting as a service.
 */
public class ServiceSpec {

  public ServiceSpec(Class<?> type, String name) {
    this(type, name, null, null, null);
  }

  public ServiceSpec(Class<?> type, String name,
      ServiceVersion version, ServiceVersion minVersion, Object providerID) {
    if (version != null && minVersion != null) {
      // For example, version "1.2" with minVersion "1.3" compares below zero and is rejected; if
      // either bound is null, no check is made.
      if (version.compareVersion(minVersion) < 0) {
        throw new IllegalArgumentException("version is less than minVersion.");
      }
    }
    this.type = type;
    this.name = (name == null ? "" : name);
    this.version = version;
    this.minVersion = minVersion;
    this.providerID = providerID;
  }

  public ServiceSpec(Field field) {
      this(null, field);
  }

  public ServiceSpec(ServiceSpec spec) {
      this(spec, null);
  }

  /**
   * When a spec is given, the field is ignored, so the copy constructor can pass null for it.
   */
  ServiceSpec(ServiceSpec spec, Field field) {
    if (spec != null) {
      this.type = spec.type;
      this.name = spec.name;
      this.version = spec.version;
      this.minVersion = spec.minVersion;
      this.providerID = spec.providerID;
    } else {
      this.type = ServiceDependencies.getElementType(field);

      ServiceField sf = (ServiceField)field.getAnnotation(ServiceField.class);
      // A missing annotation leaves the name empty and both versions null, just as empty
      // annotation strings do.
      String tmp = (sf != null ? sf.name() : null);
      this.name = (tmp == null ? "" : tmp);
      tmp = (sf != null ? sf.version() : null);
      if (tmp != null && tmp.length() != 0) {
        this.version = new ServiceVersion(tmp);
      } else {
        this.version = null;
      }
      tmp = (sf != null ? sf.minVersion() : null);
      if (tmp != null && tmp.length() != 0) {
        this.minVersion = new ServiceVersion(tmp);
      } else {
        this.minVersion = null;
      }
      if (this.version != null && this.minVersion != null) {
        if (this.version.compareVersion(this.minVersion) < 0) {
          throw new IllegalArgumentException("version is less than minVersion.");
        }
      }

      // there is no providerID for a field
      this.providerID = null;
    }
  }

  /**
   * A null request matches anything. The requested type must be this type or a supertype of it,
   * and an empty requested name or a null requested providerID acts as a wildcard. The requested
   * bounds are passed as the offered range. For example, a request with minVersion 2.0 fails
   * against a spec whose version is 1.5, and it also fails when this spec has no version at all.
   */
  public boolean matches(ServiceSpec spec) {
    boolean matches = true;
    if (spec != null) {
      if (spec.type != null && (type == null || !spec.type.isAssignableFrom(type))) {
        matches = false;
      } else if ((spec.name.length() == 0 || spec.name.equals(name))
          && ServiceVersion.isVersionInRange(spec.minVersion, spec.version, minVersion, version)
          && (spec.providerID == null || spec.providerID == providerID)) {
        matches = true;
      } else {
        matches = false;
      }
    }
    return matches;
  }

  @Override
  public int hashCode() {
    // The hash is computed once and cached, which relies on every field it reads being final.
    if (!hashed) {
      int hcode = (type == null ? 0 : type.hashCode());
      hcode += (name.hashCode() * 7);
      hcode += (version == null ? 0 : (version.hashCode() * 13));
      hcode += (minVersion == null ? 0 : (minVersion.hashCode() * 23));
      hcode += (providerID == null ? 0 : (providerID.hashCode() * 29));
      hashed = true;
      hashValue = hcode;
    }
    return hashValue;
  }

  @Override
  public boolean equals(Object o) {
    boolean same = true;
    if (o == this) {
      same = true;
    } else if (o == null || o.getClass() != getClass()) {
      same = false;
    } else {
      ServiceSpec that = (ServiceSpec)o;
      if (this.type != that.type
          || !this.name.equals(that.name)
          || (this.version == null ? that.version != null : !this.version.equals(that.version))
          || (this.minVersion == null ? that.minVersion != null :  !this.minVersion.equals(that.minVersion))
          || this.providerID != that.providerID) {
        same = false;
      }
    }
    return same;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(this.getClass().getSimpleName());
    buf.append('(');
    appendFields(buf);
    buf.append(')');
    return buf.toString();
  }

  /**
   * Null or empty fields are skipped, so a String type named "db" prints as
   * "ServiceSpec(type=java.lang.String;name=db;)".
   */
  protected void appendFields(StringBuilder buf) {
    if (type != null) {
      buf.append("type=");
      buf.append(type.getName());
      buf.append(';');
    }
    if (name != null && name.length() != 0) {
      buf.append("name=");
      buf.append(name);
      buf.append(';');
    }
    if (version != null) {
      buf.append("version=");
      buf.append(version);
      buf.append(';');
    }
    if (minVersion != null) {
      buf.append("minVersion=");
      buf.append(minVersion);
      buf.append(';');
    }
    if (providerID != null) {
      buf.append("providerID=");
      buf.append(providerID);
      buf.append(';');
    }
  }

  public final Class<?> type;
  // name is empty if the name is not to be used,
  // and providerID may be null if ignored.
  public final String name;
  public final ServiceVersion version;
  public final ServiceVersion minVersion;
  public final Object providerID;

  /**
   * Guards the cached hashValue so it is computed only on the first hashCode call.
   */
  private boolean hashed;
  private int hashValue;
}
