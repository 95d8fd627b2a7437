/*
 * Overwrites the content at the URI with the bytes, failing if no stream opens.
 */
package online.elvotro.mapka.preview

import android.content.Context
import android.net.Uri

internal fun writeBytesToUri(
    context: Context,
    uri: Uri,
    bytes: ByteArray
) {
    context.contentResolver.openOutputStream(uri).use { output ->
        if (output == null) error("No output")
        output.write(bytes)
    }
}
