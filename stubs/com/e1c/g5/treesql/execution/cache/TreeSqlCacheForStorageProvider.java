// Stand-in for the platform's TreeSQL query cache: one cache per database type. The stand-in renders
// each query anew, so its caches keep no compiled queries and the size bounds nothing.
package com.e1c.g5.treesql.execution.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TreeSqlCacheForStorageProvider {
	private final Map<String, Cache> caches = new ConcurrentHashMap<>();

	public TreeSqlCacheForStorageProvider(int size) {
	}

	public Cache get(String databaseType) {
		return caches.computeIfAbsent(databaseType, type -> new Cache());
	}

	public static final class Cache {
		private Cache() {
		}
	}
}
