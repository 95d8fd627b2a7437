/*
 * Writes the image bytes, then a same-named .access sidecar containing inherit.
 */
package online.elvotro.mapka.preview

import java.io.File

internal fun writeCaptureFiles(target: File, bytes: ByteArray, directory: File) { target.writeBytes(bytes); File(directory, "${target.nameWithoutExtension}.access").writeText("inherit") }
