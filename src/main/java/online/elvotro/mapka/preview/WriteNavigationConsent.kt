package online.elvotro.mapka.preview

import kotlinx.coroutines.Deferred

/**
 * Stores a navigation consent only if its write is still the latest one for that name; a write
 * that was not durable stores false.
 */
internal suspend fun writeNavigationConsent(
    write: Deferred<Boolean>,
    name: String,
    value: Boolean,
) {
    val durable = write.await()
    if (GeoRuntime.navigationConsentWrites[name] === write) {
        GeoRuntime.navigationConsentValues[name] = value && durable
    }
}
