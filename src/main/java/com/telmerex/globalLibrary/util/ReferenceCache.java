/*
 * A key-to-value cache that holds values through soft references, so the garbage collector may
 * reclaim them, with an optional size bound. Each reference carries its key and is registered with
 * one shared queue. Every public method except clearAll first drains that queue and drops the
 * entries whose values were collected. With a positive maxSize the map keeps access order and
 * evicts the least recently used entry once the size passes the bound; zero or less leaves it
 * unbounded.
 */
package com.telmerex.globalLibrary.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReferenceCache<K, T> {

	@SuppressWarnings("hiding")
	private static class InnerReference<K, T> extends SoftReference<T> {
		/**
		 * Kept so a reference pulled off the queue can find its map entry.
		 */
		private K	key;

		public InnerReference(K key, T value, ReferenceQueue<T> queue) {
			super(value, queue);
			this.key	= key;
		}

		public K getKey() {
			return key;
		}
	}

	private final ReferenceQueue<T>			referenceQueue	= new ReferenceQueue<T>();
	private int								cacheMaxSize	= 0;
	private Map<K, InnerReference<K, T>>	cache;

	public ReferenceCache() {
		this(0);
	}

	public ReferenceCache(int maxSize) {
		cacheMaxSize	= maxSize;
		if (cacheMaxSize > 0) {
			// Access order means get moves an entry to the end: with max 2, put a, put b, get a,
			// then put c evicts b.
			cache	= new LinkedHashMap<K, InnerReference<K, T>>(cacheMaxSize, 0.75f, true) {
				private static final long	serialVersionUID	= 1L;

				@Override
				protected boolean removeEldestEntry(java.util.Map.Entry<K, InnerReference<K, T>> eldest) {
					return size() > cacheMaxSize;
				}
			};
		} else {
			cache	= new LinkedHashMap<K, InnerReference<K, T>>();
		}
	}

	/**
	 * 清除已经被释放的软引用数据
	 */
	private void cleanReference() {
		Reference< ? extends T > ref;
		// poll does not block, so this only removes references the collector has already queued.
		while ((ref = referenceQueue.poll()) != null) {
			if (ref.get() == null) {
				K key	= ((InnerReference<K, T>) ref).getKey();
				if (cache.containsKey(key)) {
					cache.remove(key);
				}
			}
		}
	}

	/**
	 * 缓存软引用
	 * 
	 * @param key
	 *            缓存key
	 * @param t
	 *            缓存value
	 */
	public void cacheReference(K key, T t) {
		cleanReference();
		SoftReference<T> softRef	= new InnerReference<K, T>(key, t, referenceQueue);
		cache.put(key, (InnerReference<K, T>) softRef);
	}

	/**
	 * 清除所有缓存数据
	 */
	public void clearAll() {
		cache.clear();
		// System.gc is only a request to the collector.
		System.gc();
	}

	/**
	 * 获取缓存数据
	 */
	public T getReference(K key) {
		cleanReference();
		T t	= null;
		if (cache.containsKey(key)) {
			Reference<T> ref	= cache.get(key);
			// Returns null both for absent keys and for values collected after the drain.
			t					= ref.get();
		}
		return t;
	}

	/**
	 * 检查是否在缓存中
	 */
	public boolean isCache(K key) {
		cleanReference();
		return cache.containsKey(key);
	}

	/**
	 * 缓存key集合
	 */
	public Set<K> keySet() {
		cleanReference();
		// This is the map's live key view, so later changes to the cache show through it.
		return cache.keySet();
	}

	/**
	 * 清除某一个缓存数据
	 */
	public void removeReference(K key) {
		cleanReference();
		if (isCache(key)) {
			cache.remove(key);
		}
	}

	/**
	 * 缓存容量
	 */
	public int size() {
		cleanReference();
		return cache.size();
	}

	/**
	 * 缓存值
	 */
	public Set<T> valueSet() {
		cleanReference();
		Collection<InnerReference<K, T>> values	= cache.values();
		Set<T> result	= new HashSet<T>();
		// Collected values add null, and HashSet merges equal values, so the result can be smaller
		// than size().
		for (InnerReference<K, T> innerReference : values) {
			result.add(innerReference.get());
		}
		return result;
	}

}
