/*
 * Extends the base service spec with a sessionID value, a sessionData value and a required flag.
 * Every constructor except the type-only one passes both values through validateSessionID and
 * validateSessionData, which check them against the @ServiceInterface annotation on the spec's
 * type. A non-null value must be an instance of the declared type, and a null value is replaced by
 * a new instance of the declared default type when one is given. The field-based constructor
 * starts from the @ServiceField values and lets entries keyed by the field name override them.
 * Equality and hashing add only sessionID to the base comparison.
 */
package com.pv.service;

import com.pv.utils.Logger;
import java.lang.reflect.Field;
import java.util.Map;

public final class ServiceSessionSpec extends ServiceSpec {

  /**
   * Builds a spec whose type is Class.class and whose sessionID and sessionData are both the group
   * type, with required set to true by the seven-argument constructor.
   */
  public static ServiceSessionSpec create(
      Class<? extends ServiceGroup> serviceGroupType) {
      return new ServiceSessionSpec(
        Class.class, null, null, null, null, serviceGroupType, serviceGroupType);
  }

  public ServiceSessionSpec(Class<?> type) {
    // No validation runs here, so both values stay null even if the type's annotation declares
    // defaults.
    super(type, null);
    this.sessionID = null;
    this.sessionData = null;
    this.required = false;
  }

  public ServiceSessionSpec(Class<?> type, String name, ServiceVersion version, ServiceVersion minVersion,
    Object providerID, Object sessionID, Object sessionData) {
    this(type, name, version, minVersion, providerID, sessionID, sessionData, true);
  }

  public ServiceSessionSpec(Class<?> type, String name, ServiceVersion version, ServiceVersion minVersion,
    Object providerID, Object sessionID, Object sessionData, boolean required) {
    super(type, name, version, minVersion, providerID);
    // Validation reads the inherited type field, so it can only run after the super constructor
    // has set it.
    this.sessionID = validateSessionID(sessionID);
    this.sessionData = validateSessionData(sessionData);
    this.required = required;
  }

  ServiceSessionSpec(ServiceSpec spec, Field field,
    Map<String, Object> sessionIDs,
    Map<String, Object> sessionDatas)
    throws IllegalAccessException, NoSuchFieldException {
    super(spec, field);

    Object sessionID = null;
    Object sessionData = null;
    // get the ServiceField annotation for the base values
    ServiceField serviceField = field.getAnnotation(ServiceField.class);
    if (serviceField != null) {
      String tmp = serviceField.sessionIDField();
      if (tmp != null && tmp.length() != 0) {
        // The annotation's string itself becomes the sessionID value, so the interface's
        // sessionIDType must accept a String or validation below throws.
        sessionID = tmp;
      }
      tmp = serviceField.sessionDataField();
      if (tmp != null && tmp.length() != 0) {
        sessionData = tmp;
      }
    }
    // check if we have any special sessionID's and/or sessionData
    boolean required = false;
    String name = field.getName();
    // containsKey is used so that a key mapped to null still overrides the annotation value with
    // null, which validation may then replace with a default.
    if (sessionIDs != null && sessionIDs.containsKey(name)) {
      sessionID = sessionIDs.get(name);
    }
    if (sessionDatas != null && sessionDatas.containsKey(name)) {
      sessionData = sessionDatas.get(name);
      // Required is set only by a sessionDatas entry, even one mapped to null; for example
      // {"cache": null} on a field named cache gives sessionData null but required true.
      required = true;
    }
    this.required = required;

    //
    // finally, create the resulting spec
    //

    // ensure the sessionID field ends up with a valid value object
    Object result = validateSessionID(sessionID);
    this.sessionID = result;

    // ensure the sessionData field ends up with a valid value object
    result = validateSessionData(sessionData);
    this.sessionData = result;
  }

  private Object validateSessionID(Object sessionID) {
    if (type != null) {
      ServiceInterface si = (ServiceInterface) type.getAnnotation(ServiceInterface.class);
      if (si != null) {
        if (sessionID != null) {
          if (si.sessionIDType() == Void.class) {
            throw new IllegalArgumentException("sessionID cannot be set for a " +
              type + " - see its @ServiceInterface annotation.");
          }
          if (!si.sessionIDType().isInstance(sessionID)) {
            throw new IllegalArgumentException("sessionID for a " +
              type + " needs to be a " + si.sessionIDType() + ", not a " +
              sessionID.getClass().getName() + " - see its @ServiceInterface annotation.");
          }
        } else if ((si.defaultSessionIDType() != Void.class)) {
          // Both the assignability failure and the instantiation failure are logged and then
          // rethrown as IllegalArgumentException, so a caller sees one exception type.
          String eMsg = null;
          if (!si.sessionIDType().isAssignableFrom(si.defaultSessionIDType())) {
            eMsg = "In the @ServiceInterface annotation for " +
              type + ", defaultSessionIDType must be assignable to sessionIDType!";
          } else {
            try {
              sessionID = si.defaultSessionIDType().newInstance();
            } catch (Exception ex) {
              eMsg = "failed to create default sessionID for " + type;
            }
          }
          if (eMsg != null) {
            Logger.error("service", eMsg);
            throw new IllegalArgumentException(eMsg);
          }
        }
      }
    }
    return sessionID;
  }

  /**
   * Mirrors validateSessionID using the sessionData attributes of the same annotation.
   */
  private Object validateSessionData(Object sessionData) {
    if (type != null) {
      ServiceInterface si = (ServiceInterface) type.getAnnotation(ServiceInterface.class);
      if (si != null) {
        if (sessionData != null) {
          if (si.sessionDataType() == Void.class) {
            throw new IllegalArgumentException("sessionData cannot be set for a " +
              type + " - see its @ServiceInterface annotation.");
          }
          if (!si.sessionDataType().isInstance(sessionData)) {
            throw new IllegalArgumentException("sessionData for a " +
              type + " needs to be a " + si.sessionDataType() + ", not a " +
              sessionData.getClass().getName() + " - see its @ServiceInterface annotation.");
          }
        } else if ((si.defaultSessionDataType() != Void.class)) {
          String eMsg = null;
          if (!si.sessionDataType().isAssignableFrom(si.defaultSessionDataType())) {
            eMsg = "In the @ServiceInterface annotation for " +
              type + ", defaultSessionDataType must be assignable to sessionDataType!";
          } else {
            try {
              sessionData = si.defaultSessionDataType().newInstance();
            } catch (Exception ex) {
              eMsg = "failed to create default sessionData for " + type;
            }
          }
          if (eMsg != null) {
            Logger.error("service", eMsg);
            throw new IllegalArgumentException(eMsg);
          }
        }
      }
    }
    return sessionData;
  }

  @Override
  public int hashCode() {
    // sessionData stays out of the hash because equals ignores it, keeping equal specs on equal
    // hash codes.
    int hashcode = super.hashCode();
    if (sessionID != null) {
      hashcode += (sessionID.hashCode() * 43);
    }
    // sessionData is not part of the hashcode
    return hashcode;
  }

  @Override
  public boolean equals(Object o) {
    boolean equals = false;
    if (super.equals(o)) {
      // The cast cannot fail because the base equals only succeeds when both objects have exactly
      // the same class.
      ServiceSessionSpec that = (ServiceSessionSpec) o;
      equals =
        (this.sessionID == null ? that.sessionID == null : this.sessionID.equals(that.sessionID));
      // sessionData is not compared
    }
    return equals;
  }

  @Override
  protected void appendFields(StringBuilder buf) {
    super.appendFields(buf);
    if (sessionID != null) {
      buf.append("sessionID=");
      buf.append(sessionID);
      buf.append(';');
    }
    // A required spec prints its sessionData even when it is null, for example
    // "sessionData=null[required];".
    if (sessionData != null || required) {
      buf.append("sessionData=");
      buf.append(sessionData);
      if (required) {
        buf.append("[required]");
      }
      buf.append(';');
    }
  }

  /**
   * Set by the field constructor only when the sessionDatas map names the field; the explicit
   * constructors take it as an argument.
   */
  public final boolean required;    // whether the referenced object is required or not
  // Note: these are Object's, so they can be any type, not just String
  public final Object sessionID;
  public final Object sessionData;
}
