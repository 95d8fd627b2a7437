/*
 * Holds bicycle routing preferences and moves them to and from JSON options: addTo writes three
 * keys and read takes the same keys back with matching defaults.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

/** Represents bicycle-only routing settings. */
data class BicyclePreferences(
    val type: String = "hybrid",
    val quietRoads: Boolean = true,
    val smoothSurface: Boolean = true
) {
    init {
        // Any other type, including one read from options, throws IllegalArgumentException.
        require(type in setOf("hybrid", "road", "mountain"))
    }

    /** Adds the bicycle preference fields to |options|. */
    fun addTo(options: JSONObject): JSONObject = options
        .put("bicycle_type", type)
        .put("prefer_quiet_roads", quietRoads)
        .put("prefer_smooth_surface", smoothSurface)

    companion object {
        // Absent keys take the constructor defaults.
        fun read(options: JSONObject) = BicyclePreferences(
            type = options.optString("bicycle_type", "hybrid"),
            quietRoads = options.optBoolean("prefer_quiet_roads", true),
            smoothSurface = options.optBoolean("prefer_smooth_surface", true)
        )
    }
}
