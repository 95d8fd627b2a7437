/*
 * Drives the reachability panel through the UI from a fresh app start. It covers picking an
 * origin, searching, continuing a partial result, drawing and framing the result, the periodic
 * recheck, turning a result into a route and stopping a search. places() lays out ten places
 * before each test and removePlaces() deletes them afterwards. opened() and searched() are the
 * shared preludes. reach exposes the activity's ReachabilityViewModel, so tests can check the
 * state behind the screen.
 */
package online.elvotro.mapka.preview

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import online.elvotro.mapka.standin.Db
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reachability jobs of issue 10, each from the app's start, against the stand-in server with ten places near the origin. */
@RunWith(RobolectricTestRunner::class)
@AsUser("admin@map.example", "mapka-admin-2025")
class ReachabilityJobsTest {
    /**
     * Order 0 wraps the Compose rule, so this rule is set up before MainActivity starts and torn
     * down after it ends.
     */
    @get:org.junit.Rule(order = 0)
    val phone = RoutePhone()

    @get:org.junit.Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = MapkaPhone(rule)
    /**
     * This is a getter because the activity exists only once the Compose rule has launched it. The
     * provider hands back the same model for as long as that activity lives.
     */
    private val reach get() = ViewModelProvider(app.activity)[ReachabilityViewModel::class.java]
    private val places = mutableListOf<String>()

    /** Ten places of the signed-in user 55 m apart northwards from the origin, all within 15 minutes on foot. */
    @Before
    fun places() = repeat(10) { n -> places += createPlace(phone.token!!, "Место ${n + 1}", 59.8 + (n + 1) * 0.0005, 30.0) }

    @After
    fun removePlaces() = places.forEach { deleteObject(phone.token!!, it) }

    private fun opened() {
        app.started()
        app.tap("Меню"); app.tap("Досягаемость")
        app.tap("Выбрать начало на карте"); app.await("Нажмите на карту: откуда искать? GPS не запрашивается.")
        app.mapTap(59.8, 30.0)
    }

    private fun searched() {
        opened()
        // Eight is the largest page ReachabilityPage.parse accepts, since ReachabilityRulesTest
        // rejects nine rows. The first page therefore cannot hold all ten places.
        app.tap("Найти"); app.await("Найдено: 8")
    }

    @Test
    fun opensFromTheMenuWithAMapPointOrFromAnObjectCard() {
        opened()
        app.await("Точка на карте")
        assertEquals(59.8, reach.origin!!.latitude, 0.0)
        app.tap("✕")
        app.card(59.8005, 30.0)
        app.tap("Досягаемость отсюда")
        app.await("Объект на карте")
        // Starting from the card at the first place's position makes that place the origin by
        // object id, not by bare coordinates.
        assertEquals(places[0], reach.origin!!.objectId)
    }

    @Test
    fun searchesWithModeTimeAndOptionsAndContinues() {
        opened()
        app.tap("Велосипед"); app.tap("5 мин")
        app.tap("⚙"); app.toggle("Предпочитать тихие дороги"); app.tap("Готово")
        app.tap("Найти"); app.await("Найдено: 8")
        assertEquals("bicycle" to 5, reach.mode to reach.minutes)
        // The first page is partial. Continuing adds the last two places, and the merged list
        // stays ordered nearest first, from Место 1 to Место 10.
        assertTrue(reach.shown!!.partial)
        app.tap("Продолжить поиск"); app.await("Найдено: 10")
        assertEquals((1..10).map { "Место $it" }, reach.shownRows.map { it.point.label })
    }

    @Test
    fun resultsAreListedDrawnAndFramed() {
        searched()
        app.await("Место 1"); app.await("Все найденные")
        // The area is a single polygon whose outer ring has 65 positions. One origin feature and
        // eight object features are drawn alongside it.
        assertEquals(65, app.source("reach-area").single().geometry().let { it as org.maplibre.geojson.Polygon }.coordinates()[0].size)
        assertEquals(1, app.source("reach-origin").size)
        assertEquals(8, app.source("reach-objects").size)
        app.tap("▣")
        assertEquals(59.8, app.map.cameraPosition.target.latitude, 1e-3)
        app.tap("Найдено: 8")
        app.await("точка на дороге отстоит на 0 м", substring = true)
    }

    @Test
    fun theCheckEvery15SecondsWithdrawsAResultThatNoLongerHolds() {
        searched()
        // The first place moves to the origin's latitude, 0.001° east, so the shown result no
        // longer holds.
        movePlace(phone.token!!, places[0], 59.8, 30.001)
        // Both the Compose clock and GeoPhone are moved on by the 15 seconds of the check
        // interval.
        rule.mainClock.advanceTimeBy(15_000)
        GeoPhone.idle(15_000)
        app.await("Результат устарел. Повторите поиск.")
        assertTrue(reach.shownRows.isEmpty())
    }

    @Test
    fun aResultOpensItsCardOrBecomesARouteConfirmedOverAnExistingOne() {
        searched()
        app.tap("Найдено: 8")
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        app.await("Досягаемость отсюда")
        assertEquals(places[0], ViewModelProvider(app.activity)[ObjectsViewModel::class.java].detail!!.getString("id"))
        rule.onAllNodes(hasContentDescription("Назад")).onFirst().performClick()
        app.gone("Досягаемость отсюда")
        rule.onAllNodes(hasText("→")).onFirst().performScrollTo().performClick()
        app.await("Финиш · Место 1")
        // The new route runs from the origin to the first place, and the reachability panel
        // closes.
        assertEquals(listOf(59.8, 59.8005), app.routing.points.map { it.latitude })
        assertFalse(reach.active)
        opened()
        app.tap("Найти"); app.await("Найдено: 8")
        // The second result's arrow now meets an existing route, so the replacement has to be
        // confirmed first.
        rule.onAllNodes(hasText("→"))[1].performScrollTo().performClick()
        app.tap("Заменить маршрут")
        app.await("Финиш · Место 2")
    }

    @Test
    fun stopsARunningSearchAndCloses() {
        opened()
        // The stand-in answers under its lock, so holding it keeps the search running until «Стоп».
        synchronized(Db) {
            app.tap("Найти")
            app.tap("Стоп")
        }
        app.await("Поиск остановлен.")
        assertTrue(reach.shownRows.isEmpty())
        app.tap("✕")
        app.gone("По времени в пути")
        assertFalse(reach.active)
    }
}
