
package online.elvotro.mapka.preview

import org.json.JSONObject

/** Builds the routing options for |mode|; only the fields that apply to that mode are included. */
fun routingOptions(
    mode: String,
    tolls: Boolean,
    ferries: Boolean,
    bicycle: BicyclePreferences
): JSONObject {
    // Other modes throw. avoid_ferries is always written, avoid_tolls only for auto, and bicycle
    // fields only for bicycle.
    require(mode in setOf("auto", "bicycle", "pedestrian"))
    return JSONObject()
        .put("avoid_ferries", ferries)
        .also { if (mode == "auto") it.put("avoid_tolls", tolls) }
        .also { if (mode == "bicycle") bicycle.addTo(it) }
}

/** Returns the user-facing label for a routing mode. */
fun routeModeLabel(mode: String) = when (mode) {
    "auto" -> "Автомобиль"
    "bicycle" -> "Велосипед"
    "pedestrian" -> "Пешком"
    else -> "Другой режим"
}
