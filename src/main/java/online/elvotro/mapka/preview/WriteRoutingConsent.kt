package online.elvotro.mapka.preview

import kotlinx.coroutines.Deferred

/**
 * Stores a routing consent for the owner only if no newer write replaced this one; if the write
 * was not durable, it stores false.
 */
internal suspend fun writeRoutingConsent(
    write: Deferred<Boolean>,
    forOwner: String,
    value: Boolean,
) {
    val durable = write.await()
    if (GeoRuntime.routingConsentWrites[forOwner] === write) {
        GeoRuntime.confirmedRoutingConsent[forOwner] = value && durable
    }
}
