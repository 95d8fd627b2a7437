package online.elvotro.mapka.preview

import kotlinx.coroutines.delay

private suspend fun GeoRuntime.operation12() {
    // The flush starts one second after this call, not immediately.
    delay(1_000)
    flush()
}
