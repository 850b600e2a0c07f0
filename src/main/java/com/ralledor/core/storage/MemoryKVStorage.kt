package com.ralledor.core.storage

import java.util.concurrent.ConcurrentHashMap

/**
 * Key-value storage held in memory for the life of the process.
 */
class MemoryKVStorage : MutableKVStorage {
    private val values = ConcurrentHashMap<String, String>()

    override fun allKeys(): Array<String> = values.keys.toTypedArray()

    override fun get(key: String): String = values[key] ?: ""

    override fun remove(key: String) {
        values.remove(key)
    }

    override fun set(key: String, data: String) {
        values[key] = data
    }
}
