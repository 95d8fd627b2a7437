/*
 * Drives MainActivity under Robolectric through the Compose rule and its geolocation sheet, then
 * checks GeoRuntime, view models, map sources, shadowed permissions, notifications and the
 * server's Geo.feeds and Db. Positions arrive only when a test calls GeoPhone.fix, and permissions
 * come from GeoPhone.grant. Most steps follow the same order: press a switch or button, confirm
 * consent, wait for saved, then act, and every click or typed text first waits through ready.
 * Phone acts as a second device that uses the API to arrange feeds before the app starts.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.util.UUID
import online.elvotro.mapka.standin.Db
import online.elvotro.mapka.standin.Geo
import online.elvotro.mapka.standin.Group
import online.elvotro.mapka.standin.Member
import org.json.JSONArray
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The geo jobs through MainActivity and its geolocation sheet, with fixes supplied by the test, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GeoJobsTest {
    /**
     * This runs before the rule and the other field initialisers, so StandIn.begin has run for
     * every test instance.
     */
    init { StandIn.begin() }

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Returns the instance the screen itself uses from the activity's ViewModelProvider, so it is
     * valid only after start has set activity.
     */
    private inline fun <reified T : ViewModel> model() = ViewModelProvider(activity)[T::class.java]
    /**
     * Taken once per test; fix and point times are offsets from it, so the expected times are
     * exact.
     */
    private val now = System.currentTimeMillis()

    /** Launches the app, signed in as [email] when given (a login saved on the phone). */
    private fun start(email: String? = null, password: String = "mapka-user-2025") {
        GeoPhone.forget()
        // With an email, a real login request produces the saved account before launch, so the app
        // starts signed in without using the login screen.
        if (email != null) AccountStore(GeoPhone.app).save(runBlocking {
            AccountApi().request("login", "POST", JSONObject().put("email", email).put("password", password).put("device_name", "Тест"))
        })
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // activity is assigned only inside onActivity, so awaitMap is given a lambda that reads
        // it.
        rule.awaitMap { activity }
        // The test continues only once both the account model and GeoRuntime report signed in.
        if (email != null) until("signed in") { model<AccountViewModel>().verified && GeoRuntime.signedIn }
    }

    @After
    fun close() { if (::scenario.isInitialized) scenario.close() }

    /** Buttons of the sheet are disabled while a request of the screen runs (e.g. the list a tab reloads), fields too: a user waits. */
    private fun ready() = until("the geo screen idle") { !model<GeoViewModel>().busy && !GeoRuntime.busy }
    /**
     * The node is scrolled into view before clicking, because the sheet may keep it below the
     * fold.
     */
    private fun click(text: String) { ready(); rule.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * It takes the last match because the same text can appear twice: in allow("Разрешить"), for
     * example, it is both the sheet button and the dialog's confirm.
     */
    private fun confirm(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    /** Waits running both the screen and the main looper, where GeoRuntime's coroutines resume. */
    private fun until(what: String, condition: () -> Boolean) = GeoPhone.until(what) { rule.waitForIdle(); condition() }
    /**
     * Matches on a substring, so a longer message that contains the text counts.
     */
    private fun waitFor(text: String) = until("«$text»") { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun saved() = until("settings saved") { GeoRuntime.settingsReady && !GeoRuntime.busy }
    /**
     * A switch has no text of its own, so it is found as the toggleable node that has a sibling
     * with the title.
     */
    private fun switch(title: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(title))).performScrollTo()

    /** The geolocation sheet from the profile page, on the [tab] of its section menu. */
    private fun openGeo(tab: String) {
        rule.onAllNodesWithText("Профиль")[0].performClick()
        click("Геолокация")
        tab(tab)
    }

    private fun tab(tab: String) {
        // Opens the section menu through the node that shows " ▾", then picks the last node with
        // the tab's text, which belongs to the open menu.
        rule.onNode(hasText(" ▾", substring = true)).performScrollTo().performClick()
        rule.onAllNodesWithText(tab).onLast().performClick()
    }

    private fun type(label: String, text: String) = ready().let { rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text) }
    /**
     * The text is matched together with a sibling holding beside, so the right row is hit when
     * rows repeat buttons such as "Удалить".
     */
    private fun button(text: String, beside: String) = ready().let { rule.onNode(hasText(text) and hasAnySibling(hasText(beside))).performScrollTo().performClick() }
    /**
     * Presses the first button, confirms, waits for saved, then presses the rest. A repeated name,
     * as in allow("Начать запись", "Начать запись"), presses the same button again after consent.
     */
    private fun allow(vararg buttons: String) { click(buttons[0]); confirm("Разрешить"); saved(); buttons.drop(1).forEach(::click) }

    /**
     * With a null filter it returns every feature of the source; both the map and its style must
     * already be loaded.
     */
    private fun source(id: String) = activity.map!!.style!!.getSourceAs<GeoJsonSource>(id)!!.querySourceFeatures(null)
    /**
     * Null when the activity has made no permission request.
     */
    private fun requested() = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()

    @Test
    fun eachModeTurnsOnThroughItsConsentThenItsPermissionAndOffAgain() {
        start()
        openGeo("Настройки")
        // Every flag is switched on in turn through its consent; "own" must ask for both location
        // permissions, and "bg_live" for notifications.
        for ((key, title) in GeoRuntime.flagNames) {
            switch(title).performClick()
            confirm("Разрешить")
            saved()
            assertTrue(key, GeoRuntime.allowed(key))
            when (key) {
                "own" -> assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), requested())
                "bg_live" -> assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), requested())
            }
        }
        // Switching a mode off asks for no confirmation.
        switch("Трансляция позиции").performClick()
        saved()
        assertFalse(GeoRuntime.allowed("live"))
        // A save the phone refuses (its settings file cannot be replaced) pauses geolocation until it is repeated.
        val prefs = File(activity.filesDir.parentFile, "shared_prefs/geo-controls-v1.xml")
        prefs.delete(); File(prefs, "x").apply { parentFile!!.mkdirs(); writeText("") }; File("$prefs.bak").writeText("")
        switch("Поиск объектов рядом").performClick()
        waitFor("Настройки не сохранены на телефоне.")
        // The directory and the .bak file are removed before Повторить, so the repeated save can
        // write.
        prefs.deleteRecursively(); File("$prefs.bak").delete()
        click("Повторить")
        saved()
        click("Остановить всё")
        assertTrue(GeoRuntime.flags.values.none { it })
    }

    @Test
    fun ownPositionIsDrawnTheLocationButtonCentresAndTheMapFollows() {
        start()
        GeoPhone.grant()
        rule.onNodeWithContentDescription("Моё местоположение").performClick()
        confirm("Разрешить")
        saved()
        GeoPhone.fix(59.95, 30.31, now)
        // The camera target must equal the fix's latitude exactly.
        until("camera at the fix") { activity.map!!.cameraPosition.target.latitude == 59.95 }
        // GeoJSON puts longitude first, so the expected list is [30.31, 59.95].
        assertEquals(listOf(30.31, 59.95), (source("geo-position").single().geometry() as Point).coordinates())
        openGeo("Моя позиция")
        switch("Следовать за моей позицией").performClick()
        rule.onNodeWithContentDescription("Назад").performClick()
        // This second fix comes five seconds later, and the camera must move to 59.96.
        GeoPhone.fix(59.96, 30.32, now + 5_000)
        until("camera follows") { activity.map!!.cameraPosition.target.latitude == 59.96 }
    }

    @Test
    fun anObjectIsCreatedAtTheCurrentPosition() {
        start("user@map.example")
        GeoPhone.grant()
        openGeo("Моя позиция")
        // The first press only brings up consent; after saved, the second press asks for a point,
        // and the fix that follows provides it.
        click("Получить точку для объекта")
        confirm("Разрешить")
        saved()
        click("Получить точку для объекта")
        GeoPhone.fix(59.93, 30.33, now)
        click("Создать объект здесь")
        val objects = model<ObjectsViewModel>()
        until("the draft") { objects.panel == "new" }
        // The draft point is a pair of latitude and longitude.
        assertEquals(59.93 to 30.33, objects.draftPoint)
    }

    @Test
    fun theCurrentPointIsSharedOnceWithAChosenRecipient() {
        start("user@map.example")
        GeoPhone.grant()
        openGeo("Передать")
        click("Разовая точка")
        allow("Разрешить", "Обновить и повторно проверить точность")
        GeoPhone.fix(59.94, 30.31, now)
        // The recipient's email is typed into the field labelled "Ваш email".
        type("Ваш email", "admin@map.example")
        click("Добавить человека")
        waitFor("Человек найден и выбран.")
        click("Передать точку")
        waitFor("Получатели: admin@map.example.")
        // The dialog lists the recipients before anything is sent.
        confirm("Да")
        waitFor("Снимок позиции передан на 60 мин.")
        // The user's most recent point feed; its only rule must name the admin, and it must hold
        // the single shared point.
        val feed = Geo.feeds.values.last { it.owner.email == "user@map.example" && it.kind == "point" }
        assertEquals(listOf("admin@map.example"), feed.rules.map { Db.users[it.principal.id]!!.email })
        assertEquals(59.94, feed.points.single().getDouble("latitude"), 0.0)
    }

    @Test
    fun aLiveBroadcastSendsAPointAtMostEvery10sStopsAndExpires() {
        start("user@map.example")
        GeoPhone.grant()
        openGeo("Передать")
        allow("Разрешить", "Обновить и повторно проверить точность")
        GeoPhone.fix(59.94, 30.31, now)
        click("Начать трансляцию")
        confirm("Да")
        waitFor("Передача включена. Доступ: только вы.")
        val feed = Geo.feeds.getValue(GeoRuntime.activeLiveId!!)
        // The fixes come at 5, 10 and 15 s. At 5 s the feed still holds the point from now; at 10
        // s it is replaced by now + 10 000; at 15 s only 5 s have passed, so now + 10 000 remains.
        for (second in listOf(5, 10, 15)) {
            GeoPhone.fix(59.94, 30.31, now + second * 1_000L)
            until("sent") { !GeoRuntime.busy }
            assertEquals(if (second < 10) now else now + 10_000, feed.points.single().getLong("time"))
        }
        click("Остановить текущую передачу и удалить активную точку")
        until("stopped on the server") { feed.stopped }
        // A 15-minute duration is chosen, so liveUntil must fall between 14 and 15 minutes ahead.
        click("15 минут")
        click("Начать трансляцию")
        confirm("Да")
        until("started") { GeoRuntime.activeLiveId != null && GeoRuntime.activeLiveId != feed.id }
        val second = Geo.feeds.getValue(GeoRuntime.activeLiveId!!)
        assertTrue(GeoRuntime.liveUntil - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
        // Setting liveUntil to the present forces expiry, and idle lets time pass so that
        // GeoRuntime stops the feed.
        GeoRuntime.liveUntil = System.currentTimeMillis()
        GeoPhone.idle(1_000)
        until("expired and stopped") { GeoRuntime.activeLiveId == null && second.stopped }
    }

    @Test
    fun aTrackIsRecordedShownOnTheMapAndDeleted() {
        start()
        GeoPhone.grant()
        openGeo("Мои пути")
        allow("Начать запись", "Начать запись")
        // Three fixes 0.001 degrees apart in latitude and 10 s apart; the total of 0.002 degrees
        // is about 0.222 km, which gives the "около 0.22 км" title.
        repeat(3) { GeoPhone.fix(59.94 + it * 0.001, 30.31, now + it * 10_000L) }
        click("Остановить запись")
        assertEquals(3, GeoRuntime.trackPoints(GeoRuntime.tracks.single().getString("id")).size)
        click("Показать на карте")
        val geo = model<GeoViewModel>()
        until("plotted") { source("geo-track").isNotEmpty() }
        assertEquals(3, (source("geo-track").single().geometry() as LineString).coordinates().size)
        assertTrue(geo.plotTitle, geo.plotTitle.startsWith("Мой путь · около 0.22 км"))
        openGeo("Мои пути")
        click("Удалить")
        confirm("Да")
        // Deleting the track must also clear the plotted title.
        until("deleted") { GeoRuntime.tracks.isEmpty() && geo.plotTitle.isEmpty() }
    }

    @Test
    fun aRecordedTrackIsUploadedToTheServer() {
        start("user@map.example")
        GeoPhone.grant()
        // The record flag is set directly on GeoRuntime, so no consent dialog appears for
        // recording.
        GeoRuntime.setFlag("record", true); saved()
        GeoRuntime.startTrack("Вдоль реки")
        repeat(3) { GeoPhone.fix(59.94 + it * 0.001, 30.31, now + it * 10_000L) }
        GeoRuntime.stopTrack()
        openGeo("Мои пути")
        // Uploading needs its own consent, so the button is pressed once for consent and again to
        // upload.
        allow("Загрузить как путь", "Загрузить как путь")
        waitFor("Сохранить эту запись целиком на нашем сервере")
        confirm("Да")
        waitFor("Запись сохранена на сервере лично для вас на 30 дней.")
        assertEquals(3, Geo.feeds.values.last { it.title == "Вдоль реки" }.points.size)
    }

    @Test
    fun feedsAreListedByPagesOpenedDrawnRegrantedStoppedAndDeleted() {
        val admin = Phone("admin@map.example", "mapka-admin-2025")
        val user = Phone("user@map.example", "mapka-user-2025")
        // A grant that lets the user see a feed: a user principal with an empty value and no
        // conditions.
        val toUser = JSONArray().put(JSONObject().put("principal_kind", "user").put("principal_id", user.id).put("value", "").put("conditions", JSONArray()))
        // There are 100 point feeds plus a track, 101 in all, so the first page holds 100 and the
        // track shows up only after "Показать ещё".
        repeat(100) { admin.feed("point", "Точка $it", toUser) }
        val track = admin.feed("track", "Путь админа", toUser)
        // Three measurements are posted to the track with the admin's device consent; the details
        // later read "3 измерений".
        admin.call("geo/feeds/$track/points", "POST", admin.consent().put("points", JSONArray((0..2).map { point(59.95 + it * 0.001, now + it * 10_000L) })))
        // The user's own live feed has no grants, so it appears only under "Мои передачи".
        val live = user.feed("live", "Моя трансляция", JSONArray())
        start("user@map.example")
        openGeo("Передачи")
        val geo = model<GeoViewModel>()
        until("first page") { geo.feeds.size == 100 }
        click("Показать ещё")
        until("second page") { geo.feeds.any { it.getString("title") == "Путь админа" } }
        button("Показать последнюю точку", "Путь админа")
        waitFor("3 измерений")
        click("Нарисовать")
        until("drawn") { source("geo-track").isNotEmpty() }
        openGeo("Передачи")
        click("Мои передачи")
        waitFor("Моя трансляция")
        button("Изменить доступ", "Моя трансляция")
        type("Ваш email", "admin@map.example")
        click("Добавить человека")
        waitFor("Человек найден и выбран.")
        click("Сохранить аудиторию")
        waitFor("Получатели: admin@map.example.")
        confirm("Да")
        waitFor("Доступ сохранён.")
        // After the audience is saved, the live feed's rules name only the admin.
        assertEquals(listOf(admin.id), Geo.feeds.getValue(live).rules.map { it.principal.id })
        click("Мои передачи")
        waitFor("Моя трансляция")
        button("Остановить", "Моя трансляция")
        until("stopped") { Geo.feeds.getValue(live).stopped }
        click("Мои передачи")
        waitFor("Моя трансляция")
        button("Удалить", "Моя трансляция")
        confirm("Да")
        until("deleted") { live !in Geo.feeds }
    }

    @Test
    fun livePeopleShowOnTheMapAndATapOpensThePerson() {
        val admin = Phone("admin@map.example", "mapka-admin-2025")
        val user = Db.userByEmail("user@map.example")!!
        // A live feed from the admin, visible to the user, with a point at 59.945, 30.305; the tap
        // below uses the same coordinates.
        admin.feed("live", "Админ в пути", JSONArray().put(JSONObject().put("principal_kind", "user").put("principal_id", user.id).put("value", "")), point(59.945, now, 30.305))
        start("user@map.example")
        until("the marker") { source("geo-live").any { it.getStringProperty("label") == "Администратор" } }
        activity.map!!.performClick(LatLng(59.945, 30.305))
        waitFor("Открыто: Админ в пути")
    }

    @Test
    fun recipientsComeFromAccessOptionsAndEmailLookups() {
        val user = Db.userByEmail("user@map.example")!!
        // A group with the user as a member is put straight into Db and removed in finally, so it
        // does not remain for other tests.
        val group = Group(UUID.randomUUID().toString(), user.id, user.id, "Соседи", "", "open", false).apply { members[user.id] = Member("member") }
        Db.locked { Db.groups[group.id] = group }
        try { pickRecipients() } finally { Db.locked { Db.groups.remove(group.id) } }
    }

    private fun pickRecipients() {
        start("user@map.example")
        openGeo("Передать")
        type("Ваш email", "nobody@map.example")
        click("Добавить человека")
        waitFor("Пользователь с таким email не найден.")
        fun choose(index: Int, option: String) {
            // index picks which "▾" dropdown to open: 0 chooses the kind of rule and 1 chooses its
            // target.
            ready(); rule.onAllNodes(hasText("▾") and hasClickAction())[index].performScrollTo().performClick()
            // Groups left by earlier tests can push the option below the fold of the menu.
            rule.onAllNodesWithText(option).onLast().performScrollTo().performClick()
        }
        choose(0, "Участники группы"); choose(1, "Соседи")
        click("Добавить правило")
        waitFor("Группа «Соседи»")
        choose(0, "Проверяемое свойство"); choose(1, "Приложение · Район")
        type("Значение", "Центр")
        click("Добавить правило")
        waitFor("Район (общая роль/свойство) = Центр")
    }

    @Test
    fun nearbyObjectsWithin5kmAreFoundAndOpened() {
        start()
        GeoPhone.grant()
        openGeo("Рядом")
        allow("Обновить позицию", "Обновить позицию")
        // The fix sits at the object's position, so the result reads "0 м" and "Нижний парк" is
        // not listed.
        GeoPhone.fix(59.9398, 30.3146, now)
        click("Найти рядом")
        waitFor("Дворцовая площадь · 0 м")
        rule.onNodeWithText("Нижний парк", substring = true).assertDoesNotExist()
        click("Дворцовая площадь · 0 м")
        val objects = model<ObjectsViewModel>()
        until("the object") { objects.detail?.getJSONObject("values")?.optString("title") == "Дворцовая площадь" }
    }

    @Test
    fun zonesAreKeptCheckedListedClearedAndNotified() {
        start()
        GeoPhone.grant()
        openGeo("Настройки")
        switch("Уведомления о событиях зон").performClick()
        confirm("Разрешить"); saved()
        tab("Зоны")
        allow("Запустить проверку зон")
        type("Название зоны", "Дом"); type("Широта", "59.9"); type("Долгота", "30.3")
        click("Сохранить зону")
        // No radius was entered, and the zone is listed with 300 m.
        waitFor("Радиус 300 м")
        switch("Дом").performClick()
        // Toggling the zone's switch turns off its enabled flag, and toggling again turns it back
        // on.
        assertFalse(GeoRuntime.zones.single().getBoolean("enabled"))
        switch("Дом").performClick()
        click("Запустить проверку зон")
        // The first fix, at 59.91, is about 1.1 km north of the centre, outside 300 m. The second,
        // a minute later at the centre, produces an entry event.
        GeoPhone.fix(59.91, 30.3, now)
        GeoPhone.fix(59.9, 30.3, now + 60_000)
        waitFor("Дом: Вход в зону")
        val manager = activity.getSystemService(NotificationManager::class.java)
        // Exactly one notification was posted, titled with the zone's name.
        assertEquals("Mapk · Дом", shadowOf(manager).allNotifications.single().extras.getString("android.title"))
        click("Очистить локальную историю"); confirm("Да")
        until("cleared") { GeoRuntime.events.isEmpty() }
        click("Остановить проверку зон")
        assertFalse(GeoRuntime.zonesRunning)
        click("Удалить"); confirm("Да")
        until("deleted") { GeoRuntime.zones.isEmpty() }
    }

    @Test
    fun theServiceKeepsABroadcastInTheBackgroundAndItsNotificationTurnsAllOff() {
        start("user@map.example")
        GeoPhone.grant()
        // live and bg_live are set directly, each waiting for saved before the next one is set.
        for (flag in listOf("live", "bg_live")) { GeoRuntime.setFlag(flag, true); saved() }
        GeoRuntime.requestFix()
        GeoPhone.fix(59.94, 30.31, now)
        GeoRuntime.share("live", "Фон", 60, JSONArray(), "")
        until("broadcasting") { GeoRuntime.activeLiveId != null }
        val feed = Geo.feeds.getValue(GeoRuntime.activeLiveId!!)
        // The intent the app started is used to build GeoService, so the service receives the same
        // extras.
        val start = shadowOf(GeoPhone.app).nextStartedService
        assertEquals(GeoService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(GeoService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Передача позиции", notification.extras.getString("android.text"))
        // Moving the activity to CREATED hides the screen, so the next fix must be sent from the
        // background.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(GeoRuntime.screenVisible)
        GeoPhone.fix(59.95, 30.31, now + 10_000)
        until("sent from the background") { !GeoRuntime.busy && feed.points.single().getLong("time") == now + 10_000 }
        val off = notification.actions.single { it.title == "Выключить всё" }.actionIntent
        // The notification's "Выключить всё" intent is delivered to the service; it must switch
        // every flag off and stop the feed.
        service.withIntent(shadowOf(off).savedIntent).startCommand(0, 2)
        assertTrue(GeoRuntime.flags.values.none { it })
        until("stopped on the server") { feed.stopped }
    }

    @Test
    fun aChangeOfAccountEndsThePreviousOwnersWorkAndLoadsTheNewOnes() {
        start("user@map.example")
        GeoPhone.grant()
        GeoRuntime.setFlag("record", true); saved()
        GeoRuntime.startTrack("Мой путь")
        val account = model<AccountViewModel>()
        // Logging out must drop the owner to "guest", switch every flag off and end the recording.
        account.logout()
        until("signed out") { !GeoRuntime.signedIn && GeoRuntime.owner == "guest" }
        assertTrue(GeoRuntime.flags.values.none { it })
        assertEquals(null, GeoRuntime.recording)
        account.login("admin@map.example", "mapka-admin-2025")
        until("admin") { GeoRuntime.signedIn && GeoRuntime.owner == account.profile!!.id && !account.busy }
        // The admin does not see the user's track, but it comes back when the user signs in again.
        assertTrue(GeoRuntime.tracks.isEmpty())
        account.logout()
        until("signed out") { GeoRuntime.owner == "guest" && !account.busy }
        account.login("user@map.example", "mapka-user-2025")
        until("user again") { GeoRuntime.signedIn && GeoRuntime.tracks.isNotEmpty() }
        assertEquals("Мой путь", GeoRuntime.tracks.single().getString("name"))
    }

    /**
     * A measurement with a random id and an accuracy of 5.0; longitude defaults to 30.31.
     */
    private fun point(latitude: Double, time: Long, longitude: Double = 30.31) = JSONObject().put("id", UUID.randomUUID().toString())
        .put("latitude", latitude).put("longitude", longitude).put("accuracy", 5.0).put("time", time)

    /** Another phone of a user, arranging feeds through the API as the app would. */
    private inner class Phone(email: String, password: String) {
        // During login no token exists yet, so auth is passed as null; later calls default to this
        // token.
        val token = call("login", "POST", JSONObject().put("email", email).put("password", password).put("device_name", "Другой телефон"), null).getString("token")
        val id: String = Db.userByEmail(email)!!.id
        private val device = UUID.randomUUID().toString()
        // The device is registered with expected_revision 0 and point, live and upload enabled.
        // The revision returned becomes consent_revision, and it runs after token because call
        // uses token.
        private val revision = call("geo/devices/$device", "PUT", JSONObject().put("expected_revision", 0).put("text_version", 1)
            .put("flags", JSONObject().put("point", true).put("live", true).put("upload", true))).getLong("revision")

        fun call(path: String, method: String, body: JSONObject, auth: String? = token): JSONObject = runBlocking { AccountApi().request(path, method, body, auth) }
        fun consent(): JSONObject = JSONObject().put("device_id", device).put("consent_revision", revision)
        // Creates a confirmed 60-minute feed with the given grants and first point, and returns
        // the feed's id.
        fun feed(kind: String, title: String, grants: JSONArray, at: JSONObject = point(59.94, now)): String = call("geo/feeds", "POST", consent()
            .put("id", UUID.randomUUID().toString()).put("kind", kind).put("title", title).put("minutes", 60).put("grants", grants)
            .put("point", at).put("confirm", true).put("text_version", 1)).getJSONObject("feed").getString("id")
    }
}
