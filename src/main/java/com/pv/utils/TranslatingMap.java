package com.pv.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Implements the Map interface and converts INTERFACE objects to BACKING objects on an as-needed basis.
 * The interfaces for this class uses the INTERFACE objects as keys and values and derives the BACKING
 * object equivalents for use when communicating with a backing map to actually store the values.
 *
 * A side effect of this implementation is that keys and values which cannot be converted are
 * treated as not being in the map.
 */
public class TranslatingMap<INTERFACE_KEY,INTERFACE_VALUE,BACKING_KEY,BACKING_VALUE> implements Map<INTERFACE_KEY,INTERFACE_VALUE> {

  /** Required interface for classes used to translate INTERFACE objects to BACKING objects. */
  public interface Converter<INTERACE_TYPE,BACKING_TYPE> {
    public INTERACE_TYPE toInterface(BACKING_TYPE backingValue);
    public BACKING_TYPE toBacking(INTERACE_TYPE interfaceValue);
  }

  /** An identity conversion that returns its argument. */
  public static class IdentityConverter<TYPE> implements Converter<TYPE,TYPE> {
    public TYPE toInterface(TYPE backingValue) {return backingValue;}
    public TYPE toBacking(TYPE interfaceValue) {return interfaceValue;}
  }

  /** Converter implementation that translates between an enum and its String equivalent. */
  public static class EnumConverter<ENUM_TYPE extends Enum<ENUM_TYPE>> implements Converter {

    /** Matching class of the enum provided to the constructor. */
    private Class<ENUM_TYPE> enumType;

    /**
     * Returns parse(backingValue).
     */
    @SuppressWarnings("unchecked")
    public Object toInterface(Object backingValue) {
      // An unknown name parses to null instead of throwing.
      return parse((String) backingValue);
    }

    public Object toBacking(Object interfaceValue) {
      // A non-enum argument throws ClassCastException here.
      return nameOf((ENUM_TYPE) interfaceValue);
    }
    
    /** Constructor that requires an enumType to store. */
    public EnumConverter(Class<ENUM_TYPE> cls) {
      enumType = cls;

      // getEnumConstants() returns null for a class that is not an enum.
      if (enumType.getEnumConstants() == null) {
        throw new IllegalArgumentException(cls + " is not an enum");
      }
    }

    /**
     * Returns the enum specified by name or null if the enum by that name doesn't exist.
     */
    public ENUM_TYPE parse(String name) {
      ENUM_TYPE rc = null;

      // This matches on toString(), not name(), so an enum that overrides toString() is matched by
      // the overridden text.
      for(ENUM_TYPE val : enumType.getEnumConstants()) {
        if (val.toString().equals(name)) {
          rc = val;
          break;
        }
      }

      return rc;
    }

    /**
     * Returns the toString() of value or null if value is null.
     */
    public String nameOf(ENUM_TYPE value) {
      return value == null ? null : value.toString();
    }
  }

  /** Translates BACKING objects to INTERFACE objects. */
  protected INTERFACE_KEY toInterfaceKey(BACKING_KEY key) {return keyConverter.toInterface(key);}
  
  /** Translates INTERFACE objects to BACKING objects. */
  protected BACKING_KEY toBackingKey(INTERFACE_KEY key) {return keyConverter.toBacking(key);}

  /** Translates BACKING objects to INTERFACE objects. */
  protected INTERFACE_VALUE toInterfaceValue(BACKING_VALUE value) {return valueConverter.toInterface(value);}

  /** Translates INTERFACE objects to BACKING objects. */
  protected BACKING_VALUE toBackingValue(INTERFACE_VALUE value) {return valueConverter.toBacking(value);}

  /** Map where values of any type can be stored. */
  private Map<BACKING_KEY,BACKING_VALUE> backing;

  /** Translates between keys in the backing store. */
  private Converter<INTERFACE_KEY,BACKING_KEY> keyConverter;

  /** Translates between values stored in the backing store. */
  private Converter<INTERFACE_VALUE,BACKING_VALUE> valueConverter;

  /** Constructs a new object. */
  public TranslatingMap(Map<BACKING_KEY,BACKING_VALUE> backingStore, Converter<INTERFACE_KEY,BACKING_KEY> keyCvt, Converter<INTERFACE_VALUE,BACKING_VALUE> valueCvt) {
    // All three arguments are required.
    if (backingStore == null || keyCvt == null || valueCvt == null) {
      throw new NullPointerException();
    }

    backing = backingStore;
    keyConverter = keyCvt;
    valueConverter = valueCvt;
  }

  @Override
  public void clear() {
    backing.clear();
  }

  @Override
  public boolean containsKey(Object key) {
    boolean rc = false;

    try {
      @SuppressWarnings("unchecked")
      INTERFACE_KEY interfaceKey = (INTERFACE_KEY) key;
      rc = backing.containsKey(toBackingKey(interfaceKey));
    } catch (Exception e) {
      // If key cannot be converted to a BACKING_TYPE, then we know it can't be in the map.
    }

    return rc;
  }

  @Override
  public boolean containsValue(Object value) {
    boolean rc = false;

    try {
      @SuppressWarnings("unchecked")
      INTERFACE_VALUE interfaceValue = (INTERFACE_VALUE) value;
      rc = backing.containsValue(toBackingValue(interfaceValue));
    } catch (Exception e) {
      // If value cannot be converted to a BACKING_TYPE, then we know it can't be in the map.
    }

    return rc;
  }

  @Override
  public Set<java.util.Map.Entry<INTERFACE_KEY, INTERFACE_VALUE>> entrySet() {
    // This is a snapshot: later changes to the map don't show in it, and it cannot be modified. If
    // two backing keys convert to equal interface keys, only one entry survives.
    HashMap<INTERFACE_KEY,INTERFACE_VALUE> internalEntries = new HashMap<INTERFACE_KEY,INTERFACE_VALUE>();

    for(java.util.Map.Entry<BACKING_KEY,BACKING_VALUE> entry : backing.entrySet()) {
      internalEntries.put(toInterfaceKey(entry.getKey()), toInterfaceValue(entry.getValue()));
    }

    return Collections.unmodifiableSet(internalEntries.entrySet());
  }

  @Override
  public INTERFACE_VALUE get(Object key) {
    INTERFACE_VALUE rc = null;

    try {
      @SuppressWarnings("unchecked")
      INTERFACE_KEY interfaceKey = (INTERFACE_KEY) key;
      // A missing key hands null to the value converter. Both converters shown here return null
      // for null.
      rc = toInterfaceValue(backing.get(toBackingKey(interfaceKey)));
    } catch (Exception e) {
      // If key cannot be converted to a BACKING_TYPE, then we know it can't be in the map.
    }

    return rc;
  }

  @Override
  public boolean isEmpty() {
    return backing.isEmpty();
  }

  @Override
  public Set<INTERFACE_KEY> keySet() {
    // This returns a copy, so removing keys from it leaves the map unchanged.
    HashSet<INTERFACE_KEY> internalKeys = new HashSet<INTERFACE_KEY>();

    for(BACKING_KEY key : backing.keySet()) {
      internalKeys.add(toInterfaceKey(key));
    }

    return internalKeys;
  }

  @Override
  public INTERFACE_VALUE put(INTERFACE_KEY key, INTERFACE_VALUE value) {
    // Unlike get() and containsKey(), conversion failures here propagate to the caller.
    return toInterfaceValue(backing.put(toBackingKey(key), toBackingValue(value)));
  }

  @Override
  public void putAll(Map<? extends INTERFACE_KEY, ? extends INTERFACE_VALUE> t) {
    for(Entry<? extends INTERFACE_KEY,? extends INTERFACE_VALUE> entry : t.entrySet()) {
      // If a conversion fails partway, the entries already stored stay in the backing map.
      backing.put(toBackingKey(entry.getKey()), toBackingValue(entry.getValue()));
    }
  }

  @Override
  public INTERFACE_VALUE remove(Object key) {
    INTERFACE_VALUE rc = null;
    
    try {
      @SuppressWarnings("unchecked")
      INTERFACE_KEY interfaceKey = (INTERFACE_KEY) key;
      rc = toInterfaceValue(backing.remove(toBackingKey(interfaceKey)));
    } catch (Exception e) {
      // If key cannot be converted to a BACKING_TYPE, then we know it can't be in the map.
    }

    return rc;
  }

  @Override
  public int size() {
    return backing.size();
  }

  @Override
  public Collection<INTERFACE_VALUE> values() {
    // This returns a copy; edits to it never reach the backing map.
    LinkedList<INTERFACE_VALUE> internalValues = new LinkedList<INTERFACE_VALUE>();

    for(BACKING_VALUE value : backing.values()) {
      internalValues.add(toInterfaceValue(value));
    }

    return internalValues;
  }
}
