/*
 * Exercises MapLoading as a plain state machine, with no Android involved. begin, styleReady,
 * rendered, fail and expired are called in sequences, and state and message are checked after each
 * step.
 */
package online.elvotro.mapka.preview

import org.junit.Assert.assertEquals
import org.junit.Test

/** The load-state rules of [MapLoading]: ready after style and full render, partial or error on failure, expiry. */
class MapLoadingTest {
    @Test
    fun readyOnlyAfterStyleAndFullRender() {
        val loading = MapLoading()
        // A full render before the style is ready does not count.
        loading.rendered(true)
        assertEquals(LoadState.LOADING, loading.state)
        loading.styleReady()
        // After the style is ready, an incomplete render keeps LOADING but changes the message.
        loading.rendered(false)
        assertEquals(LoadState.LOADING to "Загружаем карту…", loading.state to loading.message)
        loading.rendered(true)
        assertEquals(LoadState.READY to "Карта готова", loading.state to loading.message)
        // begin clears the style readiness, so the following full render leaves the state LOADING.
        loading.begin()
        loading.rendered(true)
        assertEquals(LoadState.LOADING to "Подключаем карту…", loading.state to loading.message)
    }

    @Test
    fun failureIsPartialOnlyWithStyleAndNotFatal() {
        val loading = MapLoading()
        loading.fail("a")
        assertEquals(LoadState.ERROR to "a", loading.state to loading.message)
        loading.styleReady()
        // The same failure gives ERROR before styleReady and PARTIAL after it.
        loading.fail("b")
        assertEquals(LoadState.PARTIAL to "b", loading.state to loading.message)
        // fatal = true gives ERROR even with the style ready.
        loading.fail("c", fatal = true)
        assertEquals(LoadState.ERROR, loading.state)
    }

    @Test
    fun expiryEndsOnlyLoading() {
        val loading = MapLoading()
        loading.expired()
        assertEquals(LoadState.ERROR to "Не удалось подключить карту. Попробуйте ещё раз.", loading.state to loading.message)
        // A second expiry leaves ERROR as it is.
        loading.expired()
        assertEquals(LoadState.ERROR, loading.state)
        loading.styleReady()
        // With the style ready, expiry gives PARTIAL instead of ERROR.
        loading.expired()
        assertEquals(LoadState.PARTIAL to "Часть ресурсов карты ещё не загрузилась", loading.state to loading.message)
        loading.styleReady()
        loading.rendered(true)
        // Once READY, expiry changes nothing.
        loading.expired()
        assertEquals(LoadState.READY, loading.state)
    }
}
