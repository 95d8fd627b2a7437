/*
 * Drives MainActivity under Robolectric through a Compose test rule. Each test checks one start-up
 * job: the map style and layers, the home tabs, the camera controls, the about screen, routing of
 * new intents, and polling of objects. StandIn.begin runs before the rule launches the activity.
 * Every test first waits in awaitMap and only then reads the MapLibre map through `map`. The
 * runFor helper advances both the Compose clock and the main looper, so that timers inside the app
 * fire. Tests that change shared state (the uncaught-exception handler, the activity's intent,
 * records in Objects.all) restore it in finally blocks.
 */
package online.elvotro.mapka.preview

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.io.File
import java.time.Duration
import java.util.UUID
import online.elvotro.mapka.standin.CATALOG_STYLE
import online.elvotro.mapka.standin.Db
import online.elvotro.mapka.standin.Obj
import online.elvotro.mapka.standin.Objects
import online.elvotro.mapka.standin.Owner
import online.elvotro.mapka.standin.Principal
import online.elvotro.mapka.standin.Rule as AccessRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start-up jobs of MainActivity, launched as the launcher does, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kotlin runs initialisers in declaration order, so this runs for each test instance before
     * the rule property below is created.
     */
    init { StandIn.begin() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The `!!` throws if the activity has no map yet, which is why every test calls awaitMap
     * before touching it.
     */
    private val map get() = rule.activity.map!!

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * performScrollTo first brings a node inside a scrolling panel into view; the lower entries of
     * the about screen need this before a click reaches them.
     */
    private fun scrollAndClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun startsWithTheCatalogAndTheLayers() {
        rule.awaitMap { rule.activity }
        assertEquals(CATALOG_STYLE, map.style!!.uri)
        val layers = map.style!!.layers.map { it.id }
        // The message is the whole list of layer ids, so a failure shows which of the four
        // expected ids are present.
        assertTrue(layers.toString(), layers.containsAll(listOf("mapka-objects", "reach-objects", "route-line", "geo-live")))
        // The map tab must be the selected one at start.
        rule.onNode(hasText("Карта") and isSelected()).assertExists()
    }

    @Test
    fun homeTabsShowTheirPagesAndBackReturnsToTheMap() {
        rule.awaitMap { rule.activity }
        click("Моё"); rule.onNodeWithText("Сохранённые маршруты").assertExists()
        click("Профиль"); rule.onNodeWithText("Mapk · 0.18.0 (29)").assertExists()
        click("Календарь"); rule.onNodeWithContentDescription("Следующий месяц").assertExists()
        // The dispatcher must be called on the UI thread; from the calendar tab, back is expected
        // to return to the map rather than leave the activity.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Меню").assertExists()
        rule.onNodeWithContentDescription("Следующий месяц").assertDoesNotExist()
    }

    @Test
    fun zoomButtonsAndTheCityPickerMoveTheCamera() {
        rule.awaitMap { rule.activity }
        val zoom = map.cameraPosition.zoom
        rule.onNodeWithContentDescription("Увеличить карту").performClick()
        // The zoom is read right after the click, so it must already have changed by the time
        // performClick returns; for example 11.0 becomes 12.0, with a tolerance of 1e-9.
        assertEquals(zoom + 1, map.cameraPosition.zoom, 1e-9)
        click("Профиль"); click("Выбрать город"); click("Петергоф")
        // Triple equality has no tolerance, so the picked city must set exactly this target and
        // zoom 14.0.
        assertEquals(Triple(59.8850, 29.9086, 14.0), map.cameraPosition.let { Triple(it.target.latitude, it.target.longitude, it.zoom) })
        // Picking a city also switches back to the map tab.
        rule.onNodeWithText("Меню").assertExists()
        click("Профиль"); click("Выбрать город"); click("Весь регион")
        assertEquals(30.1, map.cameraPosition.target.longitude, 1e-9)
        // «Весь регион» centres on longitude 30.1 and zooms out further than a single city's 14.0.
        assertTrue(map.cameraPosition.zoom < 14.0)
    }

    @Test
    fun aboutShowsCatalogLicencesSiteAndTheCrashReport() {
        rule.awaitMap { rule.activity }
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op default handler keeps the exception thrown below from failing the test run;
        // onCreate is then invoked again with it in place.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            (rule.activity.application as MapkApplication).onCreate()
            // join returns only after the thread has died, and an uncaught exception's handler
            // runs before that, so the crash is handled before the about screen is opened.
            Thread { throw IllegalStateException("start-up test") }.apply { start(); join() }
        } finally {
            // Restored even if onCreate throws, so later tests see the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        click("О приложении")
        // The catalog version is only part of the label, hence the substring match.
        rule.onNodeWithText("Карта: standin-1", substring = true).assertExists()
        scrollAndClick("Лицензии")
        // The licence dialog must show the asset file verbatim, since the whole file text is
        // matched against one node.
        rule.onNodeWithText(rule.activity.assets.open("licenses/NOTICE.txt").bufferedReader().readText()).assertExists()
        // The last «Закрыть» node is taken as the one belonging to the open licence dialog.
        rule.onAllNodesWithText("Закрыть").onLast().performClick()
        scrollAndClick("Сайт")
        // Robolectric records started activities instead of launching them; nextStartedActivity
        // takes the intent the «Сайт» entry sent.
        assertEquals("https://app.example", shadowOf(rule.activity).nextStartedActivity.dataString)
        scrollAndClick("Диагностика")
        rule.onNodeWithText("java.lang.IllegalStateException", substring = true).assertExists()
        click("Скопировать")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied report must begin with the app name and version.
        assertTrue(clip.startsWith("Mapk 0.18.0 (29)"))
        scrollAndClick("Диагностика")
        scrollAndClick("Очистить")
        // After «Очистить», the crash file in filesDir must be gone.
        assertFalse(File(rule.activity.filesDir, "diagnostic-crash.txt").exists())
    }

    @Test
    fun newIntentsOpenTheirScreens() {
        rule.awaitMap { rule.activity }
        val launching = rule.activity.intent
        // onNewIntent is protected on Activity, so it is reached by reflection to deliver intents
        // the way the system would.
        val onNewIntent = Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        // Each delivery is a bare Intent carrying only the action, run on the UI thread.
        fun deliver(action: String) = rule.runOnUiThread { onNewIntent.invoke(rule.activity, Intent(action)) }
        try {
            deliver("CALENDAR_NOTICES")
            rule.onNode(hasText("Календарь") and isSelected()).assertExists()
            deliver("ROUTE_NAV")
            // After ROUTE_NAV and a switch to the map tab, the route panel shows zero points.
            click("Карта"); rule.onNodeWithText("Точки (0)").assertExists()
            deliver("GEO_SETTINGS")
            rule.onNodeWithText("Геолокация не запущена").assertExists()
        } finally {
            // The scenario knows its activity by the launching intent, which onNewIntent replaced.
            rule.runOnUiThread { rule.activity.intent = launching }
        }
    }

    @Test
    fun objectsArePolledWhileVisibleAndNotWhenStopped() {
        rule.awaitMap { rule.activity }
        // querySourceFeatures(null) applies no filter, so this counts every feature in the objects
        // source.
        val markers = { map.style!!.getSourceAs<GeoJsonSource>("mapka-objects-source")!!.querySourceFeatures(null).size }
        // Waits up to five simulated seconds for the first markers.
        assertTrue(runFor(5) { markers() > 0 })
        val shown = markers()
        // The object goes straight into the server's records under Db.locked, with a public view
        // rule, so the next poll returns one more marker.
        val added = Db.locked {
            val admin = Db.userByEmail("admin@map.example")!!
            Obj(UUID.randomUUID().toString(), Db.types.first { it.kind == "point" }, Owner(admin.id, null), admin.id).apply {
                point = 59.9391 to 30.3158
                rules = listOf(AccessRule(Principal("public", null, ""), "view", "", emptyList()))
                Objects.all[id] = this
            }
        }
        try {
            // Up to fifteen seconds of clock, so the app must poll again within that time for the
            // added object to appear.
            assertTrue(runFor(15) { markers() == shown + 1 })
            // Stopping the activity must clear GeoRuntime.screenVisible.
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            assertFalse(GeoRuntime.screenVisible)
        } finally {
            // Removed even when an assertion fails, so no later test sees the extra object.
            Db.locked { Objects.all.remove(added.id) }
        }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After resuming, polling must run again, dropping the count back to `shown` once the
        // removal is seen.
        assertTrue(runFor(5) { markers() == shown })
    }

    /** Lets the clocks run a second at a time, waiting up to a second for the server after each, until [done]. */
    private fun runFor(seconds: Int, done: () -> Boolean): Boolean {
        // For example, runFor(5) makes at most five rounds, five simulated seconds in all, and
        // then reports the last result instead of throwing.
        repeat(seconds) {
            if (done()) return true
            // Both clocks move together: the Compose clock for animations and effects, and the
            // main looper for posted and delayed work.
            rule.mainClock.advanceTimeBy(1_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Gives the server up to a second of real time; runCatching turns a timeout into just
            // another round.
            runCatching { rule.waitUntil(1_000, done) }
        }
        return done()
    }
}
