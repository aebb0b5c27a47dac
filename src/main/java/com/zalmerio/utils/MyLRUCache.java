package com.zalmerio.utils;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**LRU(least recently used algorithms) cache
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public class MyLRUCache<K, V> {
	
	private final static boolean DEBUG = false;
	private final static String TAG = ".MyLRUCache";

	/**The cache of the storage structure */
	protected LinkedHashMap<K, V> cache = null;
	
	/**The maximum number of the cache */
	protected int maxCacheSize = 0;
	
	/**Whether remove the lowest access the less use of the data */
	protected boolean bRemoveOldest;

	/**
	 * @param _maxCacheSize The maximum number of the cache
	 * @param _bRemoveOldest Whether remove the lowest access the less use of the data
	 */
	public MyLRUCache(int _maxCacheSize, boolean _bRemoveOldest, RemoveItemCallback _callback) {
		this.maxCacheSize = _maxCacheSize;
		this.bRemoveOldest = _bRemoveOldest;
		this.callback = _callback;
		
		// Sized so the map never rehashes before holding maxCacheSize entries; for example, 30
		// gives ceil(40)+1 = 41.
		int _hashTableCapacity = (int) Math.ceil(_maxCacheSize / 0.75f) + 1;
		
		if (_bRemoveOldest) {
			this.cache = new LinkedHashMap<K, V>(_hashTableCapacity, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
					// Caps the size for puts that bypass the manual eviction, which happens when
					// no callback is set.
					return size() > MyLRUCache.this.maxCacheSize;
				}
			};
		} else {
			this.cache = new LinkedHashMap<K, V>(_hashTableCapacity, 0.75f, false);
		}
	}
	
	/**get all of the cache key
	 * @return
	 */
	public Set<K> keySet(){
		return cache.keySet();
	}
	
	/**add value to cache
	 * @param _key
	 * @param _value
	 */
	public void put(K _key, V _value) {
		// Null values are ignored, so a stored null is never mistaken for a missing key.
		if (_value != null) {
			if (bRemoveOldest && callback != null) {
				int cacheSize = cache.size();
				// When the cache is full, one entry is evicted even if _key is already present.
				// The callback sees the eldest value before it is removed.
				if (cacheSize < maxCacheSize) {
					cache.put(_key, _value);
				} else {	
					Set<K> keySet = cache.keySet();
					Iterator<K> it = keySet.iterator();
					if (it.hasNext()) {
						K tempKey;
						V tempValue;
						tempKey = it.next();
						tempValue = cache.get(tempKey);
						this.callback.onItemRemove(tempValue);
						
						cache.remove(tempKey);
					}
					
					cache.put(_key, _value);
				}
			} else {
				cache.put(_key, _value);
			}
		}
		
		MyLogger.e(DEBUG, TAG, "add, cacheSize=" + cache.size());
	}
	
	/**get the value of this key
	 * @param _key
	 * @return the value of this key
	 */
	public V get(K _key) {
		V value = cache.get(_key);
		
		if (value != null) {
    		 if (bRemoveOldest && callback != null) {
    			 // Re-inserting moves the key to the most-recent end. Access order already does
    			 // this, but removing and re-putting makes it explicit.
    			 cache.remove(_key);
    			 cache.put(_key, value);
    		 }
    	}
		
		return value;
	}
	
	public interface RemoveItemCallback{
		void onItemRemove(Object object);
	}
	RemoveItemCallback callback;
	
	/**Remove a key from the cache 
	 * @param _key
	 */
	public void remove(K _key) {
		if (callback != null) {
			V tempValue = cache.get(_key);
			if (tempValue != null) {
				callback.onItemRemove(tempValue);
			}
		}
		
		
		cache.remove(_key);
		MyLogger.e(DEBUG, TAG, "remove, cacheSize=" + cache.size());
	}

	/**remove all values in cache*/
	public void clear() {
		try {
			if (cache.size() > 0) {
				if (callback != null) {
					V tempValue;
					Set<K> keySet = cache.keySet();
					// Keys are copied first because get on an access-ordered map reorders it,
					// which would break iteration over the live key set.
					List<K> keyList = new ArrayList<K>();
					for (K k : keySet) {
						keyList.add(k);
					}
					
					for (K k : keyList) {
						tempValue = cache.get(k);
						callback.onItemRemove(tempValue);
					}
					keyList.clear();
				}
				
				cache.clear();
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
}
