package com.ralledor.core.storage

/**
 * Readable and writable key-value storage. A missing key reads as an empty string.
 */
interface MutableKVStorage {
    fun allKeys(): Array<String>

    operator fun get(key: String): String

    fun remove(key: String)

    operator fun set(key: String, data: String)

    /**
     * Another name for [set].
     */
    fun put(key: String, data: String) = set(key, data)
}
