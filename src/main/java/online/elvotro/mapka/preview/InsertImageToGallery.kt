/*
 * Creates a pending MediaStore image entry under Pictures/Mapk, streams the bytes into it, then
 * clears the pending flag. On any failure the entry is deleted and the exception rethrown.
 */
package online.elvotro.mapka.preview

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore

internal fun insertImageToGallery(
    context: Context,
    bytes: ByteArray
): Int {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        // The millisecond timestamp keeps file names distinct between saves.
        put(
            MediaStore.Images.Media.DISPLAY_NAME,
            "Mapk-${System.currentTimeMillis()}.jpg"
        )
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(
            MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + "/Mapk"
        )
        // Kept pending until the bytes are fully written
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    // A null here means no row was created, so there is nothing to clean up and it fails directly.
    val uri = resolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        values
    ) ?: error("No output")
    return try {
        resolver.openOutputStream(uri).use { output ->
            if (output == null) error("No output")
            output.write(bytes)
        }
        val done = ContentValues().apply {
            put(MediaStore.Images.Media.IS_PENDING, 0)
        }
        // The returned Int is the number of rows updated.
        resolver.update(uri, done, null, null)
    } catch (e: Exception) {
        // Removes the half-written pending row so no broken image is left behind.
        resolver.delete(uri, null, null)
        throw e
    }
}
