package online.elvotro.mapka.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Photo files as the app sends and stages them. */
object PhotoFiles {
    /** Longest side of a prepared photo, in pixels. */
    private const val MAX_SIDE = 2048

    /**
     * Reads the image at [uri] on IO, turns it upright by its EXIF orientation, scales it down to
     * at most 2048 px on the longest side and encodes it as a JPEG of [quality].
     */
    suspend fun prepare(context: Context, uri: Uri, quality: Int = 85): ByteArray = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Not an image" }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = resolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Not an image")
        val orientation = resolver.openInputStream(uri)!!.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        encode(decoded, Matrix().apply { postScale(scale, scale); postRotate(degrees.toFloat()) }, quality)
    }

    /** The JPEG [bytes] turned clockwise by [degrees], as a copy leaves the app; 0 keeps them as they are. */
    fun rotated(bytes: ByteArray, degrees: Int): ByteArray = if (degrees == 0) bytes else
        encode(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), Matrix().apply { postRotate(degrees.toFloat()) }, 90)

    private fun encode(source: Bitmap, matrix: Matrix, quality: Int): ByteArray {
        val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        return ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }

    /** Hex SHA-256 of the file, which the server checks an upload against. */
    fun digest(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * Where photos wait for an entity that is not saved yet (or not sent yet), per user and entity
     * id: <photo id>.jpg with its <photo id>.access sidecar.
     */
    fun staging(context: Context, userId: String, entityId: String): File =
        File(context.filesDir, "photo-drafts/$userId/$entityId")
}
