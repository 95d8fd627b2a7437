/*
 * Effect cleanup for location tracking that cancels the pending timeout job, if the shared
 * reference holds one, and then stops the listener's updates.
 */
package online.elvotro.mapka.preview

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class QuickCaptureLocationDisposable(
    private val timeout: Ref.ObjectRef<Job?>,
    private val manager: LocationManager,
    private val listener: CaptureLocationListener
) : DisposableEffectResult {
    override fun dispose() {
        timeout.element?.cancel()
        manager.removeUpdates(listener)
    }
}
