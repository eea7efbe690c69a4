package com.pv.nmc;

/**
 * Receives the result of tm_nmc_get_best_thumbnail_uri_async_jni.
 */
public interface tm_nmc_async_bestThumbnailListenerInterface {

}
