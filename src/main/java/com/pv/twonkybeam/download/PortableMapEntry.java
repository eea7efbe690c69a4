/*
 * A key and value pair with SimpleEntry's equals, hashCode and setValue behavior.
 */
package com.pv.twonkybeam.download;

import java.util.AbstractMap;

/**
 * A key and value pair for the lists of entries that the wizard and download settings build.
 */
public class PortableMapEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {
	public PortableMapEntry(K key, V value) {
		super(key, value);
	}
}
