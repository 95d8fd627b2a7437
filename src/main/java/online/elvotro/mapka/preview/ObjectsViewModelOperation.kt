/*
 * Loads one page of object markers for the current scope after a short delay, stores rows, the
 * next cursor and the window, and turns failures into a list message. Results are dropped if the
 * generation, list sequence, scope or visibility changed while the request was running.
 */
package online.elvotro.mapka.preview

import java.util.concurrent.CancellationException

internal suspend fun ObjectsViewModel.operation(epoch: Int, block: suspend () -> Unit) {
    try {
        block()
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing a message.
        throw cause
    } catch (cause: Exception) {
        if (epoch == generation) {
            // errorText's own fallback speaks of loading the list; an action gets its own.
            message = if (cause is AccountProblem) errorText(cause) else "Не удалось выполнить действие. Проверьте соединение и повторите."
            conflict = cause is AccountProblem && cause.status == 409
            // On 401, 403 or 404 the open detail, access and rows are cleared, the notice panel is
            // shown and refresh() is called.
            if (cause is AccountProblem && cause.status in listOf(401, 403, 404)) {
                detail = null
                access = null
                panel = "notice"
                rows = emptyList()
                refresh()
            }
        }
    } finally {
        if (epoch == generation) busy = false
    }
}
