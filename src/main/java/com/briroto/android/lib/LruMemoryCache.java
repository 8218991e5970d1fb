package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

class LruMemoryCache implements GMemoryCache
{
	public LruMemoryCache(int targetCount, int maxCount)
	{
		_targetCount = targetCount;
		_maxCount = maxCount;
		_entryMap = new GHashtable<String,CacheEntry>(_maxCount+1);
		_accessOrder = new LinkedDeque<String>();
	}

	@Override
	public GCommon extract(String key)
	{
		CacheEntry entry = findEntry(key);
		if (null == entry) {
			return null;
		}

		// Mark entry as most recently used with a new node.
		_accessOrder.removeNode(entry.orderNode);
		entry.orderNode = _accessOrder.addFirst(key);

		// Return the entry.
		return entry.value;
	}

	@Override
	public void cache(String key, GCommon value)
	{
		// Check if the key already exists.
		CacheEntry entry = findEntry(key);
		if (null == entry) {
			// Create a new entry for the value.
			entry = new DefaultCacheEntry();
			entry.value = value;

			// Mark entry as most recently used and store it.
			entry.orderNode = _accessOrder.addFirst(key);
			_entryMap.put(key, entry);

			// Trim the cached entries by LRU.
			trim();
		} else {
			// Store the new value.
			entry.value = value;

			// Mark entry as most recently used with a new node.
			_accessOrder.removeNode(entry.orderNode);
			entry.orderNode = _accessOrder.addFirst(key);
		}
	}

	@Override
	public void remove(String key)
	{
		// Find the entry to see if it was cached.
		CacheEntry entry = findEntry(key);
		if (null == entry) {
			return;
		}

		// Remove the entry from the map and access order.
		_entryMap.remove(key);
		_accessOrder.removeNode(entry.orderNode);
	}

	@Override
	public void onLowMemory()
	{
		_entryMap.clear();
		_accessOrder.removeAll();
	}

	private CacheEntry findEntry(String key)
	{
		return _entryMap.get(key);
	}

	private void trim()
	{
		if (_accessOrder.size() < _maxCount) {
			return;
		}
		while (_accessOrder.size() > _targetCount) {
			CacheNode<String> node = _accessOrder.getLast();
			_entryMap.remove(node.getValue());
			_accessOrder.removeNode(node);
		}
	}

	private static class DefaultCacheEntry extends CacheEntry {}

	private static class CacheEntry implements GCommon
	{
		public GCommon value;
		public CacheNode<String> orderNode;
	}

	private int _targetCount;
	private int _maxCount;
	private GHashtable<String,CacheEntry> _entryMap;
	private CacheOrder<String> _accessOrder;
}
