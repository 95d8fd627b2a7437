package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun locateMeResetDelay(state: MutableState<Boolean>) {
    // With no request pending, no timer starts.
    if (!state.value) return
    // Clear the locate-me request after 30 seconds.
    delay(30_000)
    // Clears the request whether or not the camera already moved.
    state.value = false
}
