/*
 * Drives the route builder and navigation through the UI from a fresh app start. It covers picking
 * points, the stops dialog, modes and options, calculation and drawing, stop-order suggestions,
 * saving with revision conflicts, the periodic check, consents, voice and background navigation.
 * Position fixes come through app.drive and GeoPhone. Server state is set or read directly with
 * api, createPlace and movePlace. Tests that create objects, collections or routes remove them in
 * finally blocks, so a failed assertion does not leave them for later tests.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import online.elvotro.mapka.standin.Db
import online.elvotro.mapka.standin.Objects
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The routing jobs of issue 9, each from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RoutingJobsTest {
    /**
     * This rule comes first so it is ready before the Compose rule launches MainActivity.
     */
    @get:org.junit.Rule(order = 0)
    val phone = RoutePhone()

    @get:org.junit.Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = MapkaPhone(rule)
    /**
     * Read through app on every access rather than captured once.
     */
    private val routing get() = app.routing
    private val a = MapkaPhone.A
    private val b = MapkaPhone.B

    @Test
    fun opensFromTheMenuAndClosesOnClear() {
        app.builder()
        app.tap("Очистить")
        app.gone("Точки (")
        assertFalse(routing.active)
    }

    @Test
    fun picksStartFinishAndAtMostTenStopsOnTheMap() {
        app.builder()
        app.pick("Выбрать начало", a)
        app.pick("Выбрать финиш", b)
        // Each pass adds one stop. The tapped count grows from 2 before the first stop to 10 after
        // the eighth.
        for (n in 1..8) {
            app.tap("Точки (${n + 1})"); app.tap("+ Остановка на карте")
            app.await("Нажмите на карте остановку"); app.mapTap(59.94, 30.30 + n / 100.0)
        }
        app.tap("Точки (10)")
        // With ten points in all, adding another stop is disabled.
        app.await("+ Остановка на карте").assertIsNotEnabled()
        assertEquals(listOf(a.latitude, 59.94, b.latitude), routing.points.map { it.latitude }.distinct())
        // There are ten labels, one per point: А first, stops numbered 1 to 8, Б last. Only
        // positions 0, 1, 8 and 9 are checked.
        assertEquals(listOf("А", "1", "8", "Б"), app.source("route-endpoints").map { it.getStringProperty("label") }.let { listOf(it[0], it[1], it[8], it[9]) })
    }

    @Test
    fun myPositionIsAFreshAccurateFixFromTheHost() {
        app.builder()
        app.consents(position = true)
        GeoPhone.grant()
        app.tap("Моя позиция")
        app.await("Получаем свежую позицию…")
        app.drive(a, accuracy = 150f)
        // The fix with 150 m accuracy is ignored and sets no start. The 12 m fix is taken, and its
        // accuracy shows in the label.
        assertEquals(null, routing.from)
        app.drive(a, accuracy = 12f)
        app.await("Старт · Моя позиция · ±12 м")
        assertEquals(a.latitude, routing.from!!.latitude, 0.0)
        assertFalse(routing.locating)
    }

    @Test
    @AsUser("user@map.example", "mapka-user-2025")
    fun routesToAnObjectAddsAStopFromItsCardAndBuildsACollectionTrip() {
        val token = phone.token!!
        // Places of this test alone: other tests leave objects at (and near) the seeded ones.
        val places = listOf(createPlace(token, "Ротонда", 59.9251, 30.3601), createPlace(token, "Беседка", 59.9271, 30.3651))
        val cid = UUID.randomUUID().toString()
        try {
            app.started()
            app.card(59.9251, 30.3601)
            // The offset picks a clickable node relative to the reachability button. Two before
            // sets the finish and one before sets the start, as the awaited labels confirm.
            app.clickableAfter("Досягаемость отсюда", -2)
            app.await("Финиш · Ротонда")
            app.card(59.9271, 30.3651)
            app.clickableAfter("Досягаемость отсюда", -1)
            app.await("Старт · Беседка")
            app.tap("Построить"); app.await("Пересчитать")
            api(token, "collections", "POST", JSONObject().put("id", cid).put("name", "Прогулка").put("description", ""))
            listOf("Крепостной сквер", "Кафе у моста").forEachIndexed { n, title ->
                api(token, "collections/$cid/links/${seedId(title)}", "PUT", JSONObject().put("expected_revision", n + 1))
            }
            trip(cid)
        } finally {
            // runCatching keeps a failed collection delete from hiding the test's own failure and
            // still lets the places be removed.
            runCatching { api(token, "collections/$cid", "DELETE", JSONObject().put("expected_revision", 3)) }
            places.forEach { deleteObject(token, it) }
        }
    }

    private fun trip(cid: String) {
        // The trip model is opened directly through the activity's provider, on the UI thread.
        rule.runOnUiThread { ViewModelProvider(app.activity)[CollectionTripViewModel::class.java].open(cid) }
        app.await("Крепостной сквер"); app.toggle("Крепостной сквер"); app.toggle("Кафе у моста")
        app.tap("Продолжить"); app.await("Заменить текущий маршрут?")
        // Two nodes read Продолжить once the replace prompt is up, and the last one is the
        // prompt's button.
        rule.onAllNodes(hasText("Продолжить")).onLast().performClick()
        app.await("Финиш · Кафе у моста")
        // Trip points carry the id of the collection they came from.
        assertEquals(cid, routing.points.first().collectionId)
        app.tap("Построить"); app.await("Пересчитать")
    }

    @Test
    fun theStopsDialogFocusesReordersReplacesAndRemoves() {
        app.builder()
        app.pick("Выбрать начало", a); app.pick("Выбрать финиш", b)
        app.tap("Точки (2)"); app.tap("+ Остановка на карте"); app.await("Нажмите на карте остановку"); app.mapTap(59.935, 30.31)
        app.tap("Точки (3)"); app.tap("На карте")
        // Focusing centres the camera exactly on the start's latitude.
        assertEquals(a.latitude, app.map.cameraPosition.target.latitude, 1e-9)
        app.tap("Точки (3)"); rule.onNodeWithContentDescription("Старт: переместить ниже").performClick()
        // Moving the start down swaps it with the stop, so the stop now leads.
        assertEquals(listOf(59.935, a.latitude, b.latitude), routing.points.map { it.latitude })
        // The second Изменить точку belongs to the former start, now in the middle. The map tap
        // replaces that point in place.
        rule.onAllNodes(hasText("Изменить точку"))[1].performClick()
        app.await("Нажмите на карте остановку"); app.mapTap(59.936, 30.32)
        assertEquals(listOf(59.935, 59.936, b.latitude), routing.points.map { it.latitude })
        // The middle point is now listed as Остановка 1, and removing it needs a confirmation.
        app.tap("Точки (3)"); rule.onNodeWithContentDescription("Удалить: Остановка 1").performClick()
        app.tap("Удалить из маршрута")
        assertEquals(listOf(59.935, b.latitude), routing.points.map { it.latitude })
    }

    @Test
    fun swapsEndsAndSendsTheModeWithItsOptions() {
        app.builder()
        app.pick("Выбрать начало", a); app.pick("Выбрать финиш", b)
        app.tap("Поменять")
        assertEquals(listOf(b.latitude, a.latitude), routing.points.map { it.latitude })
        app.tap("Авто"); app.tap("Параметры"); app.toggle("Избегать платных дорог"); app.tap("Готово")
        app.tap("Построить"); app.await("Пересчитать")
        app.tap("Велосипед"); app.tap("Параметры"); app.tap("Универсальный"); app.tap("Горный")
        app.toggle("Меньше загруженных дорог"); app.tap("Готово")
        // The type is now mountain with less busy roads. avoidTolls, set under the car mode,
        // survives the switch to bicycle.
        assertEquals(BicyclePreferences("mountain", false, true), routing.bicycle)
        assertTrue(routing.avoidTolls)
        app.tap("Построить"); app.await("Пересчитать")
        assertEquals("bicycle", routing.mode)
    }

    @Test
    fun calculatesDrawsAndShowsDetailsAndOverview() {
        app.builder()
        app.calculated(a, LatLng(59.94, 30.32))
        val line = app.source("route-line").single().geometry() as LineString
        // The line runs straight between the two ends, matching the straight-line notice in the
        // details.
        assertEquals(listOf(30.30 to 59.93, 30.32 to 59.94), line.coordinates().map { it.longitude() to it.latitude() })
        assertEquals(2, app.source("route-snapped").size)
        app.tap("Подробнее")
        app.await("Расчёт по прямой: дороги не учитываются.")
        app.tap("1. Двигайтесь по прямой к финишу")
        assertEquals(59.93, app.map.cameraPosition.target.latitude, 1e-9)
        app.tap("Обзор")
        // Overview centres between the ends: (59.93 + 59.94) / 2 = 59.935.
        assertEquals(59.935, app.map.cameraPosition.target.latitude, 1e-3)
    }

    @Test
    fun suggestsAShorterStopOrderToApplyOrKeep() {
        app.builder()
        app.pick("Выбрать начало", LatLng(59.93, 30.30)); app.pick("Выбрать финиш", LatLng(59.93, 30.42))
        for ((n, lon) in listOf(30.40, 30.32).withIndex()) {
            app.tap("Точки (${n + 2})"); app.tap("+ Остановка на карте"); app.await("Нажмите на карте остановку"); app.mapTap(59.93, lon)
        }
        app.tap("Порядок точек"); app.await("Предложение Valhalla")
        // The stops at 30.40 and 30.32 were added in that order. The suggestion moves the 30.32
        // stop from third to second, so the points run west to east.
        app.await("2. Точка на карте (было 3)")
        app.tap("Оставить как есть")
        // Keeping the order leaves the points as entered and changes no saved route.
        app.await("Оставлен ваш порядок. Сохранённый маршрут не изменён.")
        app.tap("Порядок точек"); app.tap("Применить порядок")
        assertEquals(listOf(30.30, 30.32, 30.40, 30.42), routing.points.map { it.longitude })
        // Applying the order triggers a recalculation. The wait covers the new line, which has one
        // position for each of the four points.
        app.until("the line") { app.source("route-line").isNotEmpty() }
        assertEquals(4, (app.source("route-line").single().geometry() as LineString).coordinates().size)
        app.await("Сохранить")
    }

    @Test
    @AsUser("user@map.example", "mapka-user-2025")
    fun savesARouteUpdatesItMeetsAConflictAndOpensItFromItsCard() {
        // Signed in first: the saved login's check changes the owner, which resets the route builder.
        app.started()
        app.until("signed in") { ViewModelProvider(app.activity)[AccountViewModel::class.java].verified }
        app.builder()
        app.calculated()
        // The form's fields come with the route types, after the dialog itself.
        app.tap("Сохранить"); app.await("Название *").performTextInput("Вечерний круг")
        app.tap("Создать маршрут")
        app.await("Маршрут сохранён. Права и коллекции доступны в его карточке.")
        val id = routing.savedId!!
        try { updateConflictAndOpen(id) } finally { deleteObject(phone.token!!, id) }
    }

    private fun updateConflictAndOpen(id: String) {
        app.tap("Пересчитать"); app.await("Пересчитать")
        app.tap("Сохранить"); app.tap("Сохранить изменения")
        app.await("Маршрут сохранён", substring = true)
        val token = phone.token!!
        // The first save made revision 1, so updating the route gives route revision 2.
        assertEquals(2L, api(token, "routing/saved/$id/status").getJSONObject("object").getLong("route_revision"))
        app.tap("Пересчитать"); app.await("Пересчитать")
        app.tap("Сохранить"); app.await("Сохранить изменения")
        // Another phone of the same user saves a new line meanwhile.
        val points = JSONArray(listOf(a, b).map { JSONObject().put("latitude", it.latitude).put("longitude", it.longitude) })
        // Another itinerary yields its own save token. Patching with it at revision 2 moves the
        // route to revision 3 without the app knowing.
        val other = api(token, "routing/itinerary", "POST", JSONObject().put("request_id", "other").put("mode", "pedestrian")
            .put("points", points).put("options", JSONObject().put("avoid_ferries", false))).getString("save_token")
        api(token, "routing/saved/$id", "PATCH", JSONObject().put("save_token", other).put("values", JSONObject())
            .put("category_id", JSONObject.NULL).put("expected_revision", 2))
        app.tap("Сохранить изменения")
        // The app still saves against revision 2, so the server refuses and the builder flags a
        // save conflict.
        app.await("Версия изменилась или расчёт устарел", substring = true)
        assertTrue(routing.saveConflict)
        rule.onAllNodes(hasContentDescription("Назад")).onLast().performClick()
        app.tap("Карточка маршрута")
        app.await("Вечерний круг")
        app.clickableAfter("Доступ", 2)
        app.await("Сохранённая линия. Обновление OSM не меняет её автоматически.")
        app.until("access checked") { routing.shownResult != null }
        // Opening the route from its card loads the points saved by the other request, not the
        // app's own.
        assertEquals(listOf(a.latitude, b.latitude), routing.points.map { it.latitude })
    }

    @Test
    @AsUser("user@map.example", "mapka-user-2025")
    fun aMovedStopFoundByThe15SecondCheckDropsTheRoute() {
        val token = phone.token!!
        val bench = createPlace(token, "Скамейка у воды", 59.9361, 30.3101)
        try {
            app.started()
            app.card(59.9361, 30.3101)
            app.clickableAfter("Досягаемость отсюда", -2)
            app.pick("Выбрать начало", a)
            app.tap("Построить"); app.await("Пересчитать")
            // A move of 0.0001° north is enough for the 15-second check to drop the calculated
            // route.
            movePlace(token, bench, 59.9362, 30.3101)
            rule.mainClock.advanceTimeBy(15_000)
            GeoPhone.idle(15_000)
            app.await("Объект переместился. Откройте его карточку и постройте маршрут заново.")
            assertEquals(null, routing.result)
        } finally {
            deleteObject(token, bench)
        }
    }

    @Test
    fun consentsAreSavedPerOwner() {
        app.builder()
        app.consents(true, "Сопровождение движения", "Автоматическое перестроение", "При выключенном экране", voice = true)
        // Consents are kept in two preference files. Keys for the signed-out owner carry the guest
        // prefix.
        val routingPrefs = app.activity.getSharedPreferences("routing-consent-v1", Context.MODE_PRIVATE)
        val navigationPrefs = app.activity.getSharedPreferences("navigation-consent-v1", Context.MODE_PRIVATE)
        assertTrue(routingPrefs.getBoolean("allow-guest", false))
        assertEquals(listOf(true, true, true, true), listOf("follow", "reroute", "background", "voice").map { navigationPrefs.getBoolean("guest-$it", false) })
        app.tap("Параметры"); app.toggle("Сопровождение движения"); app.tap("Готово")
        // Withdrawing follow in the options writes false back, which the wait polls for.
        app.until("follow withdrawn") { !navigationPrefs.getBoolean("guest-follow", true) }
        // Consents are kept per owner, so another owner has none of the guest's.
        assertFalse(GeoRuntime.readNavigationConsent("another", "reroute"))
    }

    @Test
    fun navigatesWithProgressVoicePauseFollowRepeatAndArrival() {
        // Russian is registered with the shadow speech engine, and onInit is fired by hand below,
        // so voice guidance can start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru"))
        app.builder()
        app.calculated()
        app.consents(false, "Сопровождение движения", voice = true)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        GeoPhone.grant()
        app.tap("Начать движение")
        app.await("Получаем свежую позицию для сопровождения…")
        app.drive(a)
        // 111 m is about 0.001° of latitude. The later fix at 59.9305 halves the remaining
        // distance to 55 m.
        app.await("Осталось 111 м", substring = true)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Двигайтесь по прямой к финишу", speech.lastSpokenText)
        app.tap("Свободная карта"); app.await("Следовать")
        assertFalse(routing.navigationFollow)
        app.tap("Повторить")
        // Repeat speaks the current instruction again, which makes two spoken texts.
        assertEquals(2, speech.spokenTextList.size)
        app.tap("Пауза"); app.await("Сопровождение на паузе")
        app.tap("Продолжить")
        app.drive(LatLng(59.9305, 30.30))
        app.await("Осталось 55 м", substring = true)
        // Several fixes at the finish are fed before arrival is announced and the session ends.
        repeat(4) { app.drive(b) }
        app.await("Вы достигли конца рассчитанного пути.")
        assertFalse(routing.navigationSession)
    }

    @Test
    fun reroutesOnceOffTheRoute() {
        app.builder()
        app.calculated()
        app.consents(true, "Сопровождение движения", "Автоматическое перестроение")
        GeoPhone.grant()
        app.tap("Начать движение")
        app.drive(a)
        val off = LatLng(59.9302, 30.3036)
        // Three off-route fixes 5 seconds apart lead to a single reroute that starts from the
        // off-route position.
        repeat(3) { app.drive(off, seconds = 5) }
        app.until("rerouted from the fix") { routing.from?.label == "Моя позиция при перестроении" }
        assertEquals(off.longitude, routing.from!!.longitude, 0.0)
        assertEquals("Моя позиция при перестроении", routing.from!!.label)
        assertTrue(routing.navigationRunning)
    }

    @Test
    fun navigatesInTheBackgroundAndStopsFromTheNotification() {
        app.builder()
        app.calculated()
        app.consents(false, "Сопровождение движения", "При выключенном экране")
        GeoPhone.grant()
        app.tap("Начать движение")
        // Starting navigation launches GeoService. The test builds the service from that same
        // intent to reach its foreground notification.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(GeoService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(GeoService::class.java, started).create().startCommand(0, 1)
        val notification: Notification = shadowOf(service.get()).lastForegroundNotification
        // Moving the activity to CREATED sends the app to the background, and navigation keeps
        // running on the next fix.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.drive(a)
        assertTrue(routing.navigationRunning)
        assertEquals("ROUTE_NAV", shadowOf(notification.contentIntent).savedIntent.action)
        val stop = notification.actions.single { it.title == "Завершить маршрут" }.actionIntent
        // The notification's stop action, delivered back to the service, ends the navigation
        // session.
        service.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        assertFalse(routing.navigationSession)
    }

    @Test
    fun cancelsAPendingFixAndClears() {
        app.builder()
        app.consents(position = true)
        GeoPhone.grant()
        app.pick("Выбрать финиш", b)
        // Cancelling while a fix is pending stops locating and shows the stopped notice. Clearing
        // then empties the points and closes the builder.
        app.tap("Моя позиция"); app.tap("Отмена")
        app.await("Расчёт остановлен.")
        assertFalse(routing.locating)
        app.tap("Очистить")
        app.gone("Точки (")
        assertTrue(routing.points.isEmpty())
    }
}
