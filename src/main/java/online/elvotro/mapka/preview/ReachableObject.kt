package online.elvotro.mapka.preview

/**
 * One reachable point with its travel time in seconds and distance in meters; snap is how far the
 * road point lies from the object, in whole meters.
 */
data class ReachableObject(
    val point: RoutePoint,
    val seconds: Double,
    val meters: Double,
    val snap: Int = 0,
)
