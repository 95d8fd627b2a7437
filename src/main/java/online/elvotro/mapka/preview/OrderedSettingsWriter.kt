/*
 * Runs settings writes one at a time on Dispatchers.IO in the order they are queued; each returned
 * Deferred yields that write's result, or false if it throws.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class OrderedSettingsWriter(private val scope: CoroutineScope) {
    private var tail: Deferred<Boolean>? = null
    @Synchronized
    fun enqueue(write: () -> Boolean): Deferred<Boolean> {
        val previous = tail
        // Each write starts only after the previously queued one has finished.
        val next = scope.async(Dispatchers.IO) {
            previous?.join()
            // Because exceptions become false, one failed write never stops the later ones.
            try { write() } catch (_: Exception) { false }
        }
        tail = next
        return next
    }
}
