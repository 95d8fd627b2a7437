/*
 * Holds per-mode navigation thresholds and picks a preset by mode string; "auto" and "bicycle"
 * have their own values, and any other string falls back to the preset with the lowest speed,
 * off-route and voice distances.
 */
package online.elvotro.mapka.preview

data class NavigationProfile(
    val accuracy: Double,
    val maxSpeed: Double,
    val offDistance: Double,
    val voiceNear: Int,
    val voiceFar: Int,
) {
    companion object {
        /**
         * Matching is exact and case-sensitive, so "Auto" gets the fallback preset.
         */
        fun forMode(mode: String): NavigationProfile = when (mode) {
            "auto" -> NavigationProfile(
                accuracy = 60.0,
                maxSpeed = 60.0,
                offDistance = 55.0,
                voiceNear = 70,
                voiceFar = 350,
            )
            "bicycle" -> NavigationProfile(
                accuracy = 35.0,
                maxSpeed = 25.0,
                offDistance = 40.0,
                voiceNear = 40,
                voiceFar = 180,
            )
            else -> NavigationProfile(
                accuracy = 35.0,
                maxSpeed = 8.0,
                offDistance = 30.0,
                voiceNear = 20,
                voiceFar = 100,
            )
        }
    }
}
