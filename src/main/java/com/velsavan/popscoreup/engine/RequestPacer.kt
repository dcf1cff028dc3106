package com.velsavan.popscoreup.engine

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A request pacer: a minimum spacing between server-bound requests.
 *
 * [acquire] reserves the next slot under a [Mutex] -- the slot advances by
 * one interval *before* the wait, so concurrent callers each get a strictly
 * later slot and never bunch up -- then waits out only the remainder of the
 * interval since the previous request.
 */
internal class RequestPacer(
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val nowNanos: () -> Long = System::nanoTime,
) {
    private val mutex = Mutex()
    private var nextSlotNanos = 0L

    /**
     * The slot is reserved inside the lock, but the wait runs outside it, so one sleeping caller
     * never blocks others from reserving later slots.
     */
    suspend fun acquire() {
        val waitNanos = mutex.withLock {
            val now = nowNanos()
            val slot = maxOf(now, nextSlotNanos)
            // With a 300 ms interval, three callers at once get waits of 0, 300 and 600 ms.
            nextSlotNanos = slot + intervalMs * NANOS_PER_MILLISECOND
            slot - now
        }
        // The wait rounds up to whole milliseconds, so 1_000_001 ns becomes 2 ms and never fires
        // before its slot.
        if (waitNanos > 0) delay((waitNanos + NANOS_PER_MILLISECOND - 1) / NANOS_PER_MILLISECOND)
    }

    companion object {
        /** Default minimum spacing between requests, in milliseconds. */
        const val DEFAULT_INTERVAL_MS = 300L

        private const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
