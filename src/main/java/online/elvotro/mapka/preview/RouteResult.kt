/*
 * Turns a JSON route response into an immutable RouteResult and rejects anything inconsistent
 * before building it. parse reads the GeoJSON line and flips each vertex to latitude/longitude. It
 * then cross-checks legs, snapped points and maneuvers against the vertex indices. Legs must chain
 * end to begin across the whole line, and maneuvers must follow the line in order, so every
 * legEnds entry and every step begin is a valid coordinates index.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

/**
 * snapped and offsets are parallel lists with one entry per stop. The leg fields default to empty
 * when the object is built outside parse.
 */
data class RouteResult(
    val coordinates: List<Pair<Double, Double>>,
    val snapped: List<RoutePoint>,
    val offsets: List<Double>,
    val distance: Double,
    val seconds: Double,
    val instructions: List<RouteStep>,
    val warnings: List<String>,
    val version: String,
    val date: String,
    val legEnds: List<Int> = emptyList(),
    val legDistances: List<Double> = emptyList(),
    val calculatedAt: String = ""
) {
    companion object {
        /**
         * Each failed check throws IllegalArgumentException through require. A missing or mistyped
         * key throws JSONException from the org.json getters, so no partial result is returned.
         */
        fun parse(json: JSONObject): RouteResult {
            // LineString ограничена 200000 узлами.
            val geometry = json.getJSONObject("geometry")
            require(geometry.getString("type") == "LineString")
            val rawCoordinates = geometry.getJSONArray("coordinates")
            // A line needs at least two vertices.
            require(rawCoordinates.length() in 2..200_000)
            val coordinates = (0 until rawCoordinates.length()).map {
                val pair = rawCoordinates.getJSONArray(it)
                pair.getDouble(1) to pair.getDouble(0) // GeoJSON lon/lat -> lat/lon
            }
            require(coordinates.all { (lat, lon) ->
                lat.isFinite() && lon.isFinite() && lat in -85.0..85.0 && lon in -180.0..180.0
            })
            val snappedObjects = json.getJSONArray("snapped_points").objects()
            require(snappedObjects.size in 2..10)
            val legs = json.getJSONArray("legs").objects()
            // One leg joins each pair of neighbouring stops, so three snapped points need exactly
            // two legs.
            require(legs.size == snappedObjects.size - 1)
            // Участки покрывают всю линию от первой до последней вершины.
            require(legs.first().getInt("begin_shape_index") == 0)
            // With five vertices, the last leg must end at index 4.
            require(legs.last().getInt("end_shape_index") == coordinates.lastIndex)
            // Каждый маршрутный срез обязан указывать на реально существующие
            // вершины LineString.
            require(legs.all { leg ->
                val begin = leg.getInt("begin_shape_index")
                begin in coordinates.indices && leg.getInt("end_shape_index").let { end ->
                    begin <= end && end <= coordinates.lastIndex
                }
            })
            // Легы не имеют разрывов: конец предыдущего участка обязан
            // совпасть с началом следующего.
            require(legs.zipWithNext().all { (a, b) ->
                a.getInt("end_shape_index") == b.getInt("begin_shape_index")
            })
            require(snappedObjects.all {
                val latitude = it.getDouble("latitude")
                latitude.isFinite() && latitude in -85.0..85.0 &&
                    it.getDouble("longitude").let { longitude ->
                        longitude.isFinite() && longitude in -180.0..180.0
                    } &&
                    it.getDouble("offset_m").let { offset -> offset.isFinite() && offset >= 0.0 }
            })
            // Maneuvers from all legs are merged in leg order. Their begin values index the whole
            // line, so the order check below also spans leg boundaries.
            val maneuvers = legs.flatMap { leg -> leg.getJSONArray("maneuvers").objects() }
                .map { maneuver ->
                    val begin = maneuver.getInt("begin_shape_index")
                    require(begin in coordinates.indices)
                    val text = maneuver.getString("instruction")
                    val meters = maneuver.getDouble("distance_m")
                    require(text.isNotBlank() && meters.isFinite() && meters >= 0.0)
                    RouteStep(text = text, distance = meters, begin = begin)
                }
            // Манёвры идут вдоль линии без перестановок.
            require(maneuvers.zipWithNext().all { (a, b) -> a.begin <= b.begin })
            val distance = json.getDouble("distance_m")
            val seconds = json.getDouble("duration_s")
            require(distance.isFinite() && seconds.isFinite() && distance >= 0.0 && seconds >= 0.0)
            // Every stop gets the same fixed label, and its offset goes into the parallel offsets
            // list at the same index.
            val routePoints = snappedObjects.map {
                RoutePoint(
                    latitude = it.getDouble("latitude"),
                    longitude = it.getDouble("longitude"),
                    label = "Точка у дороги"
                )
            }
            // date keeps at most the first ten characters of osm_data_at. A leg without distance_m
            // counts as 0.0, and calculated_at falls back to optString's default. The last legEnds
            // entry equals coordinates.lastIndex because of the earlier check.
            return RouteResult(
                coordinates = coordinates,
                snapped = routePoints,
                offsets = snappedObjects.map { it.getDouble("offset_m") },
                distance = distance,
                seconds = seconds,
                instructions = maneuvers,
                warnings = json.getJSONArray("warnings").objects().map { it.getString("message") },
                version = json.getString("graph_version"),
                date = json.getString("osm_data_at").take(10),
                legEnds = legs.map { it.getInt("end_shape_index") },
                legDistances = legs.map { it.optDouble("distance_m", 0.0) },
                calculatedAt = json.optString("calculated_at")
            )
        }
    }
}
