/*
 * A checked map rectangle that can test containment, grow itself and format itself for a query
 * string.
 */
package online.elvotro.mapka.preview

/** Geographic bounds; west < east, so longitude does not cross the anti-meridian. */
data class ObjectBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
) {
    init {
        // NaN and infinite values are rejected first, so the range check below compares only real
        // numbers.
        require(listOf(west, south, east, north).all(Double::isFinite))
        require(west >= -180.0 && west < east && east <= 180.0 &&
            south >= -85.0 && south < north && north <= 85.0)
    }

    operator fun contains(other: ObjectBounds): Boolean =
        west <= other.west && south <= other.south && east >= other.east && north >= other.north

    /**
     * Each side grows by 35% of its span and is clamped to the allowed range; for example,
     * longitudes 10..20 become 6.5..23.5.
     */
    fun padded(): ObjectBounds {
        val lonPadding = (east - west) * 0.35
        val latPadding = (north - south) * 0.35
        return ObjectBounds(
            (west - lonPadding).coerceAtLeast(-180.0),
            (south - latPadding).coerceAtLeast(-85.0),
            (east + lonPadding).coerceAtMost(180.0),
            (north + latPadding).coerceAtMost(85.0),
        )
    }

    /**
     * The order is west, south, east, north, for example "10.0,40.0,20.0,50.0".
     */
    fun query(): String = listOf(west, south, east, north).joinToString(",")
}
