/*
 * Applies the result of a settings write once it completes and ignores stale results. A failed
 * save pauses geolocation by clearing fix and follow.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.Deferred

suspend fun persistSettings(write: Deferred<Boolean>, savedOwner: String) {
    val saved = write.await()
    // A newer write or an owner change makes this result stale.
    if (GeoRuntime.settingsWrite !== write || GeoRuntime.owner != savedOwner) return
    GeoRuntime.settingsSaving = false
    GeoRuntime.settingsReady = saved
    if (!saved) {
        GeoRuntime.settingsError =
            "Не удалось сохранить настройки на телефоне. Геолокация приостановлена. Повторите сохранение."
        GeoRuntime.fix = null; GeoRuntime.follow = false
    }
    GeoRuntime.reconcile()
    // Reconcile runs either way, but flushing waits for a confirmed save.
    if (saved) GeoRuntime.flush()
}
