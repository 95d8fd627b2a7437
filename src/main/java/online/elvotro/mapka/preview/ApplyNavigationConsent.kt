/*
 * Waits for a consent write to finish, then applies the setting only if both the consent context
 * and that key's ticket are still current.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.Deferred

internal suspend fun RoutingViewModel.applyNavigationConsent(
    write: Deferred<Boolean>,
    context: Long,
    key: String,
    ticket: Long,
    value: Boolean,
) {
    val saved = write.await()
    if (context != consentContext) return
    // Decremented once per awaited write and clamped so it never goes below zero.
    navigationConsentSaving = (navigationConsentSaving - 1).coerceAtLeast(0)
    val latest = consentTickets[key]
    // A newer toggle of the same key supersedes this one, so only the latest write applies.
    if (latest != ticket) return
    if (!saved) {
        navigationStatus = "Настройка не сохранена. Режим сейчас выключен; повторите выключение перед закрытием приложения."
        return
    }
    when (key) {
        "follow" -> navigationAllowed = value
        "background" -> {
            backgroundAllowed = value
            GeoRuntime.setNavigation(navigationRunning, value)
        }
        "reroute" -> {
            rerouteAllowed = value
        }
        "voice" -> {
            voiceEnabled = value
            if (value) speaker.prepare()
        }
    }
}
