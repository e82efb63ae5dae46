/*
 * Stores values against keys that are matched by reference identity and held only weakly. Each
 * stored key is wrapped in a Key registered with a reference queue. Every read and write first
 * drains that queue and removes the entries whose key was collected, so size and lookups reflect
 * only live keys.
 */
package com.pelnenor.io;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map whose keys are compared by identity and held weakly: an entry goes away once its key is
 * collected. entrySet returns a snapshot of the live entries.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

	private static final class Key<K> extends WeakReference<K> {

		private final int hash;

		Key(K key, ReferenceQueue<K> queue) {
			super(key, queue);
			// The hash is fixed at creation, so the entry can still be found in the HashMap after
			// its referent is cleared.
			this.hash = System.identityHashCode(key);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Key)) {
				return false;
			}
			// A cleared key equals only itself, which lets expunge remove it using the dequeued
			// reference.
			Object k = get();
			return k != null && k == ((Key<?>) o).get();
		}
	}

	private final ReferenceQueue<K> queue = new ReferenceQueue<K>();
	private final Map<Key<K>, V> map = new HashMap<Key<K>, V>();

	private void expunge() {
		for (Object ref; (ref = queue.poll()) != null;) {
			map.remove(ref);
		}
	}

	@SuppressWarnings("unchecked")
	private Key<K> lookupKey(Object key) {
		// Probe keys get no queue, so they are never enqueued and never cause removals.
		return new Key<K>((K) key, null);
	}

	@Override
	public V get(Object key) {
		expunge();
		return map.get(lookupKey(key));
	}

	@Override
	public boolean containsKey(Object key) {
		expunge();
		return map.containsKey(lookupKey(key));
	}

	@Override
	public V put(K key, V value) {
		expunge();
		return map.put(new Key<K>(key, queue), value);
	}

	@Override
	public V remove(Object key) {
		expunge();
		return map.remove(lookupKey(key));
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public int size() {
		expunge();
		return map.size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expunge();
		Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (Map.Entry<Key<K>, V> e : map.entrySet()) {
			K k = e.getKey().get();
			if (k != null) {
				entries.add(new SimpleImmutableEntry<K, V>(k, e.getValue()));
			}
		}
		return entries;
	}
}
