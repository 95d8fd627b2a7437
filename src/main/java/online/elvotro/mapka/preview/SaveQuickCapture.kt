/*
 * Turns a temporary camera file into a prepared JPEG saved under a random name and publishes its
 * path or an error through Compose state. On every outcome the source is deleted and busy is
 * cleared, and a failure also resets frozen.
 */
package online.elvotro.mapka.preview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveQuickCapture(
    context: Context,
    source: File,
    directory: File,
    path: MutableState<String?>,
    error: MutableState<String?>,
    frozen: MutableState<Boolean>,
    busy: MutableState<Boolean>
) { try { val prepared = PhotoFiles.prepare(context, Uri.fromFile(source)); val target = File(directory, "${UUID.randomUUID()}.jpg")
        // Writes run on the IO dispatcher, and the path is set only after both files exist.
        withContext(Dispatchers.IO) { writeCaptureFiles(target, prepared, directory) }
        path.value = target.path; error.value = null }
    // Cancellation must propagate instead of being reported as a failed capture.
    catch (cancellation: CancellationException) { throw cancellation }
    catch (exception: Exception) { error.value = "Не удалось подготовить фото. Повторите съёмку."; frozen.value = false }
    finally { source.delete(); busy.value = false } }
