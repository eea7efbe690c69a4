package com.pv.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Must be kept at runtime: ServiceSpec and ServiceSessionSpec read it via Field.getAnnotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ServiceField {
    /**
     * Name of the service.
     */
    String name() default "";

    /**
     * Version of the service.
     */
    String version() default "";

    /**
     * Minimum version of the service.
     */
    String minVersion() default "";

    int order() default Integer.MAX_VALUE;

    boolean sessionIDRequired() default true;

    boolean sessionDataRequired() default true;

    boolean providerIDRequired() default false;

    /**
     * Used as the sessionID when no other one is given.
     */
    String sessionIDField() default "";

    /**
     * Used as the sessionData when no other one is given.
     */
    String sessionDataField() default "";

    /**
     * Not read by ServiceSpec; a spec built from a field always has a null providerID.
     */
    String providerIDField() default "";
}
