/*
 * Writes bytes to a URI the caller supplies, on the IO dispatcher, and publishes a success or
 * failure message through Compose state.
 */
package online.elvotro.mapka.preview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPhoto(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    messageState: MutableState<String>
) {
    val message = try {
        withContext(Dispatchers.IO) {
            // Any exception from opening or writing lands in the catch and yields the failure
            // text.
            writeBytesToUri(context, uri, bytes)
        }
        "Копия сохранена."
    } catch (e: Exception) {
        "Не удалось сохранить копию."
    }
    messageState.value = message
}
