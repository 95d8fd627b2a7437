/*
 * Snapped position, scaled remaining distance and time, next step and off-route and arrival flags
 * for one accepted sample.
 */
package online.elvotro.mapka.preview

data class NavigationProgress(
    val latitude: Double,
    val longitude: Double,
    val remaining: Double,
    val seconds: Double,
    val step: Int,
    val toStep: Double,
    val offRoute: Boolean,
    val confirmedOffRoute: Boolean,
    val arrived: Boolean,
)
