/*
 * Applies the outcome of an asynchronous consent save to the routing model, and leaves location
 * use off when the save failed.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.Deferred

internal suspend fun applyConsentWrite(
    write: Deferred<Boolean>,
    generation: Long,
    model: RoutingViewModel,
    savedOwner: String,
    value: Boolean,
) {
    val saved = write.await()
    // A newer consent change or a different owner makes this result stale, so it is dropped.
    if (generation != model.consentGeneration || model.owner != savedOwner) return
    model.consentSaving = false
    model.gpsAllowed = value && saved
    if (!saved) {
        model.consentError = "Использование позиции выключено: настройку не удалось сохранить. Повторите выключение перед закрытием приложения."
        model.message = model.consentError
    }
}
