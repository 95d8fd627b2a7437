/*
 * Judges a location fix: usable wants finite, in-range coordinates, positive accuracy and an age
 * of 0 to 10,000 ms.
 */
package online.elvotro.mapka.preview

object QuickCapturePolicy {
    const val MAX_AGE_MS = 10_000L
    const val TIMEOUT_MS = 30_000L
    /**
     * Latitudes beyond ±85 fail even when accurate.
     */
    fun usable(latitude: Double, longitude: Double, accuracy: Float, ageMs: Long) =
        latitude.isFinite() && latitude in -85.0..85.0 &&
            longitude.isFinite() && longitude in -180.0..180.0 &&
            accuracy.isFinite() && accuracy > 0f && ageMs in 0..MAX_AGE_MS
    /**
     * Exactly 100 passes; null, NaN, zero or negative accuracy needs confirmation.
     */
    fun needsConfirmation(accuracy: Float?) =
        accuracy == null || !accuracy.isFinite() || accuracy > 100f || accuracy <= 0f
}
