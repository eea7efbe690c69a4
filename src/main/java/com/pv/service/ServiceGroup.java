package com.pv.service;

/**
 * A tag (marker) interface class for service groups. 
 * It is used to validate service group dependency classes: see
 * {@link ServiceDependencies}.
 */
public interface ServiceGroup
{
}
