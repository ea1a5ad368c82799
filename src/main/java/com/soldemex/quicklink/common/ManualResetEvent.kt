/*
 * A manual-reset event for coroutines. set() opens it and completes every registered waiter, and
 * it stays open until reset(). waitOne suspends a caller until the event opens or a timeout
 * passes. An atomic flag gives a lock-free fast path, while a mutex guards the waiter list.
 */
package com.soldemex.quicklink.common

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class ManualResetEvent(initialState: Boolean = false) {
    private val isSignaled = AtomicBoolean(initialState)
    private val waiters = mutableListOf<CompletableDeferred<Unit>>()
    private val lock = Mutex()

    fun reset() {
        isSignaled.set(false)
    }

    fun set() {
        // Only the false-to-true change wakes waiters, so repeated set() calls add nothing.
        // runBlocking lets this plain function take the coroutine mutex, blocking the calling
        // thread meanwhile.
        if (isSignaled.compareAndSet(false, true)) {
            runBlocking {
                lock.withLock {
                    waiters.forEach { it.complete(Unit) }
                    waiters.clear()
                }
            }
        }
    }

    // A timeout of zero or less waits until the event is set.
    suspend fun waitOne(timeoutMillis: Long): Boolean {
        if (isSignaled.get()) return true

        val deferred = CompletableDeferred<Unit>()
        lock.withLock {
            // Rechecks under the lock so no wake-up is lost: a set() racing the first check is
            // either seen here or finds this waiter in the list.
            if (isSignaled.get()) return true
            waiters.add(deferred)
        }

        return try {
            if (timeoutMillis > 0) {
                withTimeout(timeoutMillis) {
                    deferred.await()
                }
                true
            } else {
                deferred.await()
                true
            }
        } catch (e: TimeoutCancellationException) {
            // On timeout, still reports true if a set() landed near the deadline.
            isSignaled.get()
        } finally {
            lock.withLock {
                waiters.remove(deferred)
            }
        }
    }
}
