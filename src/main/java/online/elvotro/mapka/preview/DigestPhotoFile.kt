/*
 * Module-internal shortcut that returns PhotoFiles.digest for the given file.
 */
package online.elvotro.mapka.preview

import java.io.File

internal fun digestPhotoFile(file: File): String = PhotoFiles.digest(file)
