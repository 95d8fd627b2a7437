/*
 * Waits for a routing-consent revocation write and warns only if it failed while the owner stayed
 * the same.
 */
package online.elvotro.mapka.preview

import kotlinx.coroutines.Deferred

suspend fun revokeRoutingConsent(write: Deferred<Boolean>, savedOwner: String) {
    val saved = write.await()
    if (!saved && GeoRuntime.owner == savedOwner) {
        GeoRuntime.message = "Позиция для маршрута выключена, но сохранение запрета не подтверждено. Повторите выключение перед закрытием приложения."
    }
}
