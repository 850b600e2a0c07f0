package com.ralledor.core.utils

/**
 * Lets a callback reject the promise that its result would otherwise resolve.
 */
interface Rejectable {
    fun reject(reason: Throwable)
}

interface PromiseInterface<T> {
    /**
     * Runs [block] with the value once this resolves. Its result resolves the returned promise;
     * what it throws, or what it passes to the Rejectable, rejects it. A rejection passes on.
     */
    fun <R> then(block: (Rejectable, T) -> R): PromiseInterface<R>

    /**
     * Runs [block] with the reason once this rejects. The returned promise resolves only if
     * [block] resolves it, otherwise it keeps the rejection. A value passes on.
     */
    fun otherwise(block: (Promise<T>, Throwable) -> Unit): PromiseInterface<T>
}

/**
 * A value or a failure that arrives later. It settles once; callbacks run on the thread that
 * settles it, or at once when it has already settled.
 */
class Promise<T> : PromiseInterface<T>, Rejectable {
    private var settled = false
    private var value: T? = null
    private var reason: Throwable? = null
    private val callbacks = mutableListOf<() -> Unit>()

    fun resolve(value: T) = settle(value, null)

    override fun reject(reason: Throwable) = settle(null, reason)

    private fun settle(value: T?, reason: Throwable?) {
        val pending = synchronized(this) {
            if (settled) return
            settled = true
            this.value = value
            this.reason = reason
            callbacks.toList()
        }
        pending.forEach { it() }
    }

    private fun whenSettled(callback: () -> Unit) {
        val now = synchronized(this) {
            if (!settled) callbacks.add(callback)
            settled
        }
        if (now) callback()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> then(block: (Rejectable, T) -> R): PromiseInterface<R> {
        val next = Promise<R>()
        whenSettled {
            val failure = reason
            if (failure != null) {
                next.reject(failure)
            } else {
                try {
                    next.resolve(block(next, value as T))
                } catch (e: Throwable) {
                    next.reject(e)
                }
            }
        }
        return next
    }

    @Suppress("UNCHECKED_CAST")
    override fun otherwise(block: (Promise<T>, Throwable) -> Unit): PromiseInterface<T> {
        val next = Promise<T>()
        whenSettled {
            val failure = reason
            if (failure == null) {
                next.resolve(value as T)
            } else {
                try {
                    block(next, failure)
                } catch (e: Throwable) {
                    next.reject(e)
                }
                next.reject(failure)
            }
        }
        return next
    }

    companion object {
        fun <T> rejectedPromise(reason: Throwable): Promise<T> = Promise<T>().also { it.reject(reason) }
    }
}
