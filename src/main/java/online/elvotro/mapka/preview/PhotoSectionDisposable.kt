/*
 * Effect cleanup that detaches a lifecycle observer and cancels the job held in shared state.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class PhotoSectionDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val jobState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // The job is read only at disposal, and an empty slot is skipped.
        owner.lifecycle.removeObserver(observer); jobState.value?.cancel()
    }
}
