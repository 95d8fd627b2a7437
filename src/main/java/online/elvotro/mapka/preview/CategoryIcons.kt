/*
 * Loads a JSON asset of icon keys and SVG path data once, then renders each key as a pin-shaped
 * marker bitmap with the key's path stroked inside it, coloured by whether the marker is "mine".
 * Rendered bitmaps are kept in a shared map keyed by style name plus screen density. install
 * registers both colour variants of every catalogue entry with a MapLibre style under the names
 * key returns, so layers can look them up by those names. Null or unknown icons fall back to
 * "pin", so the catalogue needs a "pin" entry or getValue throws.
 */
package online.elvotro.mapka.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.graphics.PathParser
import org.json.JSONArray
import org.maplibre.android.maps.Style

/**
 * Local category icons drawn as marker bitmaps and registered with MapLibre styles.
 */
object CategoryIcons {
    private const val Catalogue = "category_icons.json"
    private const val MarkerWidth = 36
    private const val MarkerHeight = 44
    /**
     * Null until the first catalogue call, then the parsed asset is reused for every later lookup.
     */
    private var paths: Map<String, String>? = null
    private val bitmaps = mutableMapOf<String, Bitmap>()

    private fun catalogue(context: Context): Map<String, String> {
        paths?.let { return it }
        val parsed = context.assets.open(Catalogue).bufferedReader().use { reader ->
            JSONArray(reader.readText()).objects().associate { it.getString("key") to it.getString("path") }
        }
        paths = parsed
        return parsed
    }

    fun key(context: Context, icon: String?, mine: Boolean): String {
        // For example, an icon "cafe" missing from the catalogue with mine true gives
        // "category-pin-mine".
        val normalized = icon?.takeIf { it in catalogue(context) } ?: "pin"
        return "category-$normalized-${if (mine) "mine" else "other"}"
    }

    fun bitmap(context: Context, icon: String?, mine: Boolean): Bitmap {
        val normalized = icon?.takeIf { it in catalogue(context) } ?: "pin"
        // Density is part of the cache key, so a density change renders a new bitmap instead of
        // reusing one sized for the old screen.
        val cacheKey = "${key(context, normalized, mine)}-${context.resources.displayMetrics.densityDpi}"
        bitmaps[cacheKey]?.let { return it }
        val density = context.resources.displayMetrics.density
        // Size is in dp converted to pixels, for example 72 by 88 at density 2.0.
        val pixels = Bitmap.createBitmap(
            (MarkerWidth * density).toInt(),
            (MarkerHeight * density).toInt(),
            Bitmap.Config.ARGB_8888
        )
        pixels.density = context.resources.displayMetrics.densityDpi
        val canvas = Canvas(pixels)
        // Later coordinates are in dp, and the 2 dp inset keeps the 2 dp outline stroke inside the
        // bitmap edges.
        canvas.scale(density, density)
        canvas.translate(2f, 2f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val marker = PathParser.createPathFromPathData("M16 39 5 25C-5 12 2 1 16 1s21 11 11 24Z")
        paint.color = Color.parseColor(if (mine) "#194b40" else "#edf5ff")
        paint.style = Paint.Style.FILL
        canvas.drawPath(marker, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.parseColor(if (mine) "#ffffff" else "#2563a6")
        canvas.drawPath(marker, paint)
        // Shifts and shrinks the category path so it sits inside the pin head, drawn as a stroke
        // in the outline colour.
        canvas.translate(6f, 6f)
        canvas.scale(0.84f, 0.84f)
        paint.strokeWidth = 1.8f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(PathParser.createPathFromPathData(catalogue(context).getValue(normalized)), paint)
        bitmaps[cacheKey] = pixels
        return pixels
    }

    fun install(style: Style, context: Context) {
        catalogue(context).keys.forEach { icon ->
            listOf(true, false).forEach { mine ->
                style.addImage(key(context, icon, mine), bitmap(context, icon, mine))
            }
        }
    }
}
