/*
 * Launches MainActivity through ActivityScenario after arranging what it reads at start: camera
 * values in the "map-camera" preferences, catalog replies from StandInServer, or the launching
 * intent's action. The compose rule starts no activity itself, so each test launches one and then
 * waits through awaitMap or for a text. Catalog pages replaced on StandInServer are put back by
 * catalogRoutes after every test.
 */
package online.elvotro.mapka.preview

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CountDownLatch
import online.elvotro.mapka.standin.StandInServer
import online.elvotro.mapka.standin.catalogRoutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start-up jobs that need the host prepared before MainActivity starts: saved camera, catalog answers, launching intent. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the host is
     * prepared before the compose rule is created.
     */
    init { StandIn.begin() }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun restore() = catalogRoutes()

    /**
     * Closing the scenario with use ends the activity before the next launch.
     */
    private fun launch(action: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).setAction(action))

    /**
     * Target, zoom, bearing and tilt, in the order the saved values are compared.
     */
    private fun MainActivity.camera() = map!!.cameraPosition.let { listOf(it.target.latitude, it.target.longitude, it.zoom, it.bearing, it.tilt) }

    @Test
    fun restoresTheSavedCameraAndSavesItOnPause() {
        // commit writes at once, so the values are stored before the activity reads them.
        context.getSharedPreferences("map-camera", Context.MODE_PRIVATE).edit().putString("latitude", "59.95").putString("longitude", "30.2")
            .putString("zoom", "13.5").putString("bearing", "10.0").putString("tilt", "20.0").commit()
        launch().use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            rule.awaitMap { activity }
            assertEquals(listOf(59.95, 30.2, 13.5, 10.0, 20.0), activity.camera())
            scenario.onActivity { it.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(60.0, 30.5), 12.0)) }
            // Moving back to STARTED pauses the activity, which writes the camera as strings.
            scenario.moveToState(Lifecycle.State.STARTED)
            val saved = context.getSharedPreferences("map-camera", Context.MODE_PRIVATE)
            // Only the target and zoom are checked here.
            assertEquals(listOf("60.0", "30.5", "12.0"), listOf("latitude", "longitude", "zoom").map { saved.getString(it, null) })
        }
        // One saved outside the catalog's bounds starts at the catalog's centre.
        context.getSharedPreferences("map-camera", Context.MODE_PRIVATE).edit().putString("latitude", "55.7558").putString("longitude", "37.6173")
            .putString("zoom", "12.5").commit()
        launch().use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            rule.awaitMap { activity }
            // Only the target and zoom are compared with the catalog's centre.
            assertEquals(listOf(59.9391, 30.3158, 11.3), activity.camera().take(3))
        }
    }

    @Test
    fun aFailedCatalogShowsTheErrorAndReloadRetries() {
        // The catalog page answers 503 until catalogRoutes restores it.
        StandInServer.page("catalog.example/map-info.json") { StandInServer.send(it, 503, org.json.JSONObject()) }
        launch().use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("Сервер карты недоступен", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // The normal page is back before the retry, so reload can reach the map.
            catalogRoutes()
            rule.onNodeWithText("Загрузить заново").performClick()
            rule.awaitMap { activity }
        }
    }

    @Test
    fun aCatalogThatNeverComesTimesOutAfter35s() {
        // The latch keeps the catalog request unanswered until the test ends.
        val answer = CountDownLatch(1)
        StandInServer.page("catalog.example/map-info.json") { answer.await(); StandInServer.send(it, 503, org.json.JSONObject()) }
        try {
            launch().use {
                rule.onNodeWithText("Подключаем карту…").assertExists()
                // The main looper runs through 30 s of time while the connecting text stays.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
                rule.onNodeWithText("Подключаем карту…").assertExists()
                // Six more seconds pass 35 s, after which the failure text and the reload button
                // show.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
                rule.onNodeWithText("Не удалось подключить карту. Попробуйте ещё раз.").assertExists()
                rule.onNodeWithText("Загрузить заново").assertExists()
            }
        } finally {
            // Releases the held request so the server thread does not wait forever.
            answer.countDown()
        }
    }

    @Test
    fun theLaunchingIntentOpensItsScreen() {
        // The action string alone picks the screen opened, here the one showing that geolocation
        // is not running.
        launch("GEO_SETTINGS").use {
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("Геолокация не запущена")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
