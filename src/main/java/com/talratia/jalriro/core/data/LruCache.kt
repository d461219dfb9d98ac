/*
 * Bounded key-value store that drops the least recently used key.
 */
package com.talratia.jalriro.core.data

/** Small thread-safe LRU cache holding at most [max] entries. */
class LruCache<K, V>(private val max: Int) {
    /**
     * The third argument true orders by access, so reads also move a key to the end; after each
     * insert, the eldest key goes once size exceeds max.
     */
    private val map = object : LinkedHashMap<K, V>(max, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > max
    }

    /**
     * get is synchronized too, since an access-ordered read reorders the map.
     */
    @Synchronized
    operator fun get(key: K): V? = map[key]

    @Synchronized
    fun put(key: K, value: V) { map[key] = value }
}
