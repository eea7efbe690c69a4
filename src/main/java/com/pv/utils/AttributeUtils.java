package com.pv.utils;

import android.util.AttributeSet;
import android.view.Gravity;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Provides assorted utility methods for parsing instances of AttributeSet.
 */
public class AttributeUtils {

  /**
   * Returns the flags specified in the given string or the default if the
   * string fails to parse.
   *
   * @param strFlags String specifying one or more flags in the same
   * format as the android XML resource files.
   * @param flagsVessel Java class whose constants and enums represent
   * the flags being parsed.
   * @param defaultFlags Value to return when strFlags could not be
   * parsed.
   * @param errorLogTag If non-null and strFlags does not parse, then
   * a warning is logged using this tag and errorLogMessage.
   * @param errorLogMessage See errorLogTag.
   * @return OR of flags in strFlags or defaultFlags if strFlags failed to parse.
   */
  public static int parseFlags(String strFlags, Class<?> flagsVessel, int defaultFlags, String errorLogTag, String errorLogMessage) {
    int rc = 0;
    boolean success = false;

    // A null or empty string returns the default without logging a warning.
    if (strFlags == null || strFlags.length() == 0) {
      // There were no flags parsed so rc remains 0 and success is false.
    } else {
      // Tokens are split on '|' and trimmed, so "top | left" yields "top" and "left".
      StringTokenizer st = new StringTokenizer(strFlags, "|");
      for (String rawToken : EnumerationIterator.<String>of(st)) {
        String key = rawToken.trim();

        try {
          // If there's a field with name = key then use its value as the flag.
          Field field;
          try {
            field = flagsVessel.getField(key);
          } catch (NoSuchFieldException nsfe) {
            field = flagsVessel.getField(key.toUpperCase(Locale.US));
          }
          int flag = field.getInt(null);

          rc |= flag;
          success = true;
        } catch (Exception e) {
          // There's no field with name = key. Try parsing it as a flag.
          try {
            // A token may also be a decimal number, for example "48".
            int flag = Integer.parseInt(key);
            rc |= flag;
            success = true;
          } catch (Exception e2) {
            // A bad token is logged and skipped. The tokens that did parse are still ORed
            // together, so "top|bogus" returns the TOP value alone.
            if (errorLogTag != null) {
              Logger.warn(errorLogTag, errorLogMessage);
            }
          }
        }
      }
    }

    // The default is used only when no token parsed at all.
    if (success) {
      return rc;
    } else {
      return defaultFlags;
    }
  }

  /**
   * Attempts to return the Enum matching the AttributeSet's named attribute. Throws an
   * exception if the value does not parse as an Enum constant; unlike parseFlags(),
   * this method cannot be expected to return a reasonable default if the parse
   * fails.
   *
   * @param attrs Set of attributes to parse.
   * @param name The name of the attribute to retrieve.
   * @param enumType The class of the Enum to return.
   * @param defaultValue What to return if the AttributeSet does not contain an entry
   * for name.
   * @return The AttributeSet's attribute name parsed as enum enumType or defaultValue.
   */
  public static <E extends Enum<E>> E getEnumAttribute(AttributeSet attrs, String name, Class<E> enumType, E defaultValue) {
    E rc = null;

    // The null namespace looks the attribute up by its bare name.
    String strValue = attrs.getAttributeValue(null, name);
    if (strValue != null && strValue.length() != 0) {
      // Enum.valueOf throws IllegalArgumentException for an unknown name, and that exception
      // reaches the caller.
      rc = Enum.valueOf(enumType, strValue);
      if (rc == null) {
        Logger.warn("AttributeUtils", buildErrorMessage(attrs, name, strValue));
      }
    }
    
    if (rc == null) {
      rc = defaultValue;
    }

    return rc;
  }

  /**
   * Returns a combination of Gravity constants as specified by name in the AttributeSet or
   * defaultGravity if the attribute is not set or cannot be parsed.
   * 
   * @param attrs Gravity attribute set attached to an object.
   * @param name Name of the Gravity attribute.
   * @param defaultGravity Default value if the Gravity attribute cannot be parsed
   * from the attribute set.
   * @return Combination of the Gravity constant values from the attribute set or the
   * default if the attribute set is unparseable.
   */
  public static int getGravityAttribute(AttributeSet attrs, String name, int defaultGravity) {
    String strGravity = attrs.getAttributeValue(null, name);
    
    // The error message is built before parsing, whether or not it is needed.
    return parseFlags(strGravity, Gravity.class, defaultGravity, "AttributeUtils", buildErrorMessage(attrs, name, strGravity));
  }

  /** Helper method to build a human readable error message. */
  private static String buildErrorMessage(AttributeSet attrs, String name, String strValue) {
    return "Invalid value for attribute \"" + name + "\" in object " + attrs.getIdAttribute() + ": " + strValue;
  }
}
