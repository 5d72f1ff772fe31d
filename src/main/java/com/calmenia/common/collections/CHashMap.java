package com.calmenia.common.collections;

import java.util.HashMap;

/**
 * A HashMap under the calmenia name, so callers can take the map type from one place.
 */
public class CHashMap<K, V> extends HashMap<K, V> {
}
