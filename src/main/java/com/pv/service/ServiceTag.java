package com.pv.service;

/**
 * Marker interface.
 */
public interface ServiceTag {
}
