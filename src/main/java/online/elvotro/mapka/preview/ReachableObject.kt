package online.elvotro.mapka.preview

/**
 * One reachable point with its travel time in seconds and distance in meters.
 */
data class ReachableObject(
    val point: RoutePoint,
    val seconds: Double,
    val meters: Double,
)
