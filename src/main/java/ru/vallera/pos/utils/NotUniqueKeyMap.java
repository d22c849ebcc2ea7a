package ru.vallera.pos.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose key may stand more than once: every value put under a key is kept, in order.
 */
public class NotUniqueKeyMap<K, V> {

	private final Map<K, List<V>> values = new LinkedHashMap<>();

	public void put(K key, V value) {
		values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/**
	 * All values of the key, empty for none.
	 */
	public List<V> get(K key) {
		return values.getOrDefault(key, Collections.emptyList());
	}

	/**
	 * The first value of the key, or null.
	 */
	public V getOnce(K key) {
		return getOnce(key, null);
	}

	public V getOnce(K key, V defaultValue) {
		List<V> list = values.get(key);
		return list == null || list.isEmpty() ? defaultValue : list.get(0);
	}

	public void clear() {
		values.clear();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
