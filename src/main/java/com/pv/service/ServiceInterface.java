package com.pv.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for service interfaces, giving the types of
 * their sessionID and sessionData values.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceInterface {
  /**
   * Type of the sessionID value
   */
  Class<?> sessionIDType() default Object.class;

  /**
   * Type of the sessionData value
   */
  Class<?> sessionDataType() default Object.class;

  /**
   * If sessionID is not set (i.e. == null), and
   * defaultSessionIDType() is not Void.class, a default value
   * is created by calling defaultSessionIDType().newInstance().
   */
  Class<?> defaultSessionIDType() default Void.class;

  /**
   * If sessionData is not set (i.e. == null), and
   * defaultSessionDataType() is not Void.class, a default value
   * is created by calling defaultSessionDataType().newInstance().
   */
  Class<?> defaultSessionDataType() default Void.class;
}
