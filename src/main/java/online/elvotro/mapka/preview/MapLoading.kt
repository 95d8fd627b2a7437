/*
 * Tracks map loading status and its display message; its fields change only through these methods,
 * which move between LOADING, READY, PARTIAL and ERROR.
 */
package online.elvotro.mapka.preview

internal class MapLoading {
    var state: LoadState = LoadState.LOADING
        private set
    var message: String = "Подключаем карту…"
        private set
    var hasStyle = false
        private set

    fun begin() {
        hasStyle = false
        state = LoadState.LOADING
        message = "Подключаем карту…"
    }

    fun styleReady() {
        hasStyle = true
        state = LoadState.LOADING
        message = "Загружаем карту…"
    }

    /**
     * READY needs a full render after styleReady.
     */
    fun rendered(fully: Boolean) {
        if (hasStyle && fully) {
            state = LoadState.READY
            message = "Карта готова"
        }
    }

    fun fail(text: String, fatal: Boolean = false) {
        // Non-fatal failures after the style loaded give PARTIAL, otherwise ERROR.
        state = if (hasStyle && !fatal) LoadState.PARTIAL else LoadState.ERROR
        message = text
    }

    fun expired() {
        // A finished state is never overwritten by timeout.
        if (state != LoadState.LOADING) return
        val detail = if (hasStyle) {
            "Часть ресурсов карты ещё не загрузилась"
        } else {
            "Не удалось подключить карту. Попробуйте ещё раз."
        }
        fail(detail)
    }
}
