/*
 * One maneuver: instruction text, meters and starting route vertex index.
 */
package online.elvotro.mapka.preview

data class RouteStep(val text: String, val distance: Double, val begin: Int)
