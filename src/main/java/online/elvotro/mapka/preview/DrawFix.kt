/*
 * A location fix that valid() accepts only with finite values, latitude within ±85, longitude
 * within ±180 and accuracy above 0 up to 100,000.
 */
package online.elvotro.mapka.preview

internal data class DrawFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val time: Long
) {
    fun valid(): Boolean = latitude.isFinite() && longitude.isFinite() && accuracy.isFinite() &&
        latitude in -85.0..85.0 && longitude in -180.0..180.0 && accuracy > 0.0 && accuracy <= 100_000.0
}
