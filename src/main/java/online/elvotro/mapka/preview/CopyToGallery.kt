/*
 * Saves image bytes to the gallery on the IO dispatcher, then reports a success or failure message
 * through Compose state.
 */
package online.elvotro.mapka.preview

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyToGallery(
    context: Context,
    bytes: ByteArray,
    messageState: MutableState<String>
) {
    val message = try {
        withContext(Dispatchers.IO) {
            insertImageToGallery(context, bytes)
        }
        "Копия сохранена в галерее."
    } catch (e: Exception) {
        "Не удалось сохранить копию."
    }
    // Assigned after the IO block returns, so the state is written from the caller's context.
    messageState.value = message
}
