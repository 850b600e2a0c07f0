/*
 * Stores string key-value pairs in MMKV when `NovaApplication.mmkvDefault` is set, and in private
 * SharedPreferences otherwise. Every method checks the backend again on each call, so the backend
 * can change between calls. An optional `fileName` chooses a named store. Without one, MMKV falls
 * back to `mmkvDefault` and SharedPreferences falls back to `DEFAULT_KV_STORAGE_FILE_NAME`.
 */
package com.ralledor.sdk.utils

import android.content.Context
import com.ralledor.core.logging.merror
import com.ralledor.core.storage.MutableKVStorage
import com.tencent.mmkv.MMKV

/**
 * 持久化的可读写 KV 存储
 */
class PersistentMutableKVStorage : MutableKVStorage {

    companion object {
        /**
         * Read only in the SharedPreferences branch; the MMKV branch uses `mmkvDefault` when no
         * file name is set.
         */
        private const val DEFAULT_KV_STORAGE_FILE_NAME = "sdkShared"
    }

    /**
     * The no-argument constructor leaves this unset, so every method tests
     * `::fileName.isInitialized` before choosing a store.
     */
    private lateinit var fileName: String

    constructor()

    constructor(fileName: String) {
        this.fileName = fileName
    }

    /**
     * @return 获取所有的keys
     */
    override fun allKeys(): Array<String> {
        return try {
            if (NovaApplication.mmkvDefault != null) {
                (if (::fileName.isInitialized) {
                    MMKV.mmkvWithID(fileName)
                } else {
                    NovaApplication.mmkvDefault
                })?.allKeys() ?: emptyArray()
            } else {
                AdapterUtil.application.getSharedPreferences(
                    if (::fileName.isInitialized) {
                        fileName
                    } else {
                        DEFAULT_KV_STORAGE_FILE_NAME
                    }, Context.MODE_PRIVATE
                ).all.keys.toTypedArray()
            }
        } catch (e: Exception) {
            // Any failure, from either backend, is logged and turned into an empty key list.
            merror(e.message ?: "MMKV get all key failed")
            emptyArray()
        }
    }

    /**
     * 获取指定key对应的value
     */
    override operator fun get(key: String): String {
        // A missing key gives "" in both branches, so an absent key and a stored empty string look
        // the same. This method has no try/catch, so backend exceptions reach the caller.
        return if (NovaApplication.mmkvDefault != null) {
            (if (::fileName.isInitialized) {
                MMKV.mmkvWithID(fileName)
            } else {
                NovaApplication.mmkvDefault
            })?.decodeString(key, "") ?: ""
        } else {
            AdapterUtil.application.getSharedPreferences(
                if (::fileName.isInitialized) {
                    fileName
                } else {
                    DEFAULT_KV_STORAGE_FILE_NAME
                }, Context.MODE_PRIVATE
            ).getString(key, "") ?: ""
        }
    }


    /**
     * 删除指定key对应的value
     */
    override fun remove(key: String) {
        // Empty keys are ignored without any signal.
        if (key.isEmpty()) return
        if (NovaApplication.mmkvDefault != null) {
            (if (::fileName.isInitialized) {
                MMKV.mmkvWithID(fileName)
            } else {
                NovaApplication.mmkvDefault
            })?.removeValueForKey(key)
        } else {
            val editor = AdapterUtil.application.getSharedPreferences(
                if (::fileName.isInitialized) {
                    fileName
                } else {
                    DEFAULT_KV_STORAGE_FILE_NAME
                }, Context.MODE_PRIVATE
            ).edit()
            // `apply()` writes to disk asynchronously, but the change is visible to reads at once.
            editor.remove(key).apply()
        }
    }

    /**
     * 设置key-value
     */
    override operator fun set(key: String, data: String) {
        // An empty value is dropped, not stored, so `set(key, "")` leaves any old value in place;
        // use `remove` to clear a key.
        if (key.isEmpty() || data.isEmpty()) return
        if (NovaApplication.mmkvDefault != null) {
            (if (::fileName.isInitialized) {
                MMKV.mmkvWithID(fileName)
            } else {
                NovaApplication.mmkvDefault
            })?.encode(key, data)
        } else {
            val editor = AdapterUtil.application.getSharedPreferences(
                if (::fileName.isInitialized) {
                    fileName
                } else {
                    DEFAULT_KV_STORAGE_FILE_NAME
                }, Context.MODE_PRIVATE
            ).edit()
            editor.putString(key, data).apply()
        }
    }
}
