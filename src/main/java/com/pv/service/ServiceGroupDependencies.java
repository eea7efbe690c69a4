package com.pv.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for service groups, listing the service groups it
 * depends on.
 * <p>
 * At runtime the ServiceDependencies class takes care of extracting it.    
 * 
 * @see ServiceDependencies
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceGroupDependencies {
	/**
	 * Each listed class is validated as a ServiceGroup; an empty array is rejected.
	 */
	Class<?>[] dependencies();
}
