/*
 * Effect cleanup that only detaches the given observer from the owner's lifecycle and leaves any
 * running work untouched.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class QuickCaptureLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult { override fun dispose() { owner.lifecycle.removeObserver(observer) } }
