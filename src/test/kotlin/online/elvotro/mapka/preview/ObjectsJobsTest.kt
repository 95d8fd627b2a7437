/*
 * Runs the object screens of MainActivity end to end under Robolectric. The SavedLogin rule
 * applies the account named by a test's @SignedIn before the activity launches. Data is arranged
 * either through Places and Cal, the app's own client called with a token, or straight in Db under
 * Db.locked. Tests then drive the UI by visible text with seen, press and type, and read results
 * back from ObjectsViewModel or from the server. until is the common wait: it idles the main
 * looper in 50 ms steps so delayed work runs, and on timeout it reports the texts on screen.
 * Camera, location fixes and file export go through Robolectric shadows.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import online.elvotro.mapka.standin.Db
import online.elvotro.mapka.standin.Obj
import online.elvotro.mapka.standin.Objects
import online.elvotro.mapka.standin.Owner
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.junit.Test
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/** Arranges objects through the app's own client, as another phone would. */
internal object Places {
    /**
     * Sent as type_id, with type_version 1, by every place that create makes.
     */
    private const val TYPE = "7fda124c-0596-4c55-9c64-53799b0e33fd"

    /** The id of the [index]-th seeded place (API.md §5.5). */
    fun seed(index: Int): String = UUID.nameUUIDFromBytes("seed-object-$index".toByteArray()).toString()

    /**
     * The client picks a random id, sends a null category, the point and the title, and then
     * applies extra to add fields. It returns the id the server echoes back.
     */
    fun create(token: String, title: String, latitude: Double = 59.9391, longitude: Double = 30.3158, extra: JSONObject.() -> Unit = {}): String =
        Cal.call(token, "objects", "POST", JSONObject().put("id", UUID.randomUUID().toString()).put("type_id", TYPE).put("type_version", 1)
            .put("category_id", JSONObject.NULL).put("point", JSONObject().put("latitude", latitude).put("longitude", longitude))
            .put("values", JSONObject().put("title", title)).apply(extra)).getJSONObject("object").getString("id")

    /**
     * A successful call maps to 200, and an AccountProblem to its status, for example 404 for a
     * deleted or hidden object.
     */
    fun status(token: String, path: String): Int = (runCatching { Cal.call(token, path) }.exceptionOrNull() as? AccountProblem)?.status ?: 200
}

/** Waits for [condition] while the phone's clock runs, so the app's delays and timers fire. */
internal fun ComposeTestRule.until(what: String, condition: () -> Boolean) = try {
    // The 20-second cap is on waitUntil; each poll idles the main looper 50 ms of simulated time
    // and sleeps 5 ms of real time, so background threads can progress between checks.
    waitUntil(what, 20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
        condition()
    }
} catch (timeout: ComposeTimeoutException) {
    // The timeout is rethrown as an AssertionError carrying the description and the texts from
    // screenTexts, so a failure shows what was visible instead.
    throw AssertionError("$what; on screen: " + screenTexts().joinToString(" | "), timeout)
}

internal fun ComposeTestRule.seen(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    // Waits for at least one match, then returns the first; substring = true lets a label be found
    // by part of its text.
    until("«$text»") { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring)).onFirst()
}

/** Clicks the first node showing [text] once it is enabled, scrolled into view where it sits in a scrolling panel. */
internal fun ComposeTestRule.press(text: String) { seen(text); tapsText(text) }

/** The object jobs of issue 4, each from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ObjectsJobsTest {
    /**
     * The lower order is the outer rule, so the saved login is in place before the activity rule
     * launches MainActivity.
     */
    @get:Rule(order = 0)
    val login = SavedLogin()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every access, so it follows the current activity; the screens and the tests
     * share this activity-scoped ObjectsViewModel.
     */
    private val objects get() = ViewModelProvider(rule.activity)[ObjectsViewModel::class.java]
    private val map get() = rule.activity.map!!

    /**
     * Pairs each feature's object_id with its marker_icon.
     */
    private fun markers() = map.style!!.getSourceAs<GeoJsonSource>("mapka-objects-source")!!.querySourceFeatures(null)
        .map { it.getStringProperty("object_id") to it.getStringProperty("marker_icon") }

    /** The map is up and the saved login, if any, verified, and the object store rebound to it. */
    private fun ready(signedIn: Boolean = true) {
        rule.awaitMap { rule.activity }
        // Signed-out tests skip this wait, since there is no login to verify.
        if (signedIn) rule.until("verified") { ViewModelProvider(rule.activity)[AccountViewModel::class.java].verified }
        rule.waitForIdle()
    }

    private fun open(id: String) {
        ready()
        // Opens the card straight through the view model, not by a map tap.
        rule.runOnUiThread { objects.open(id) }
    }

    private fun type(label: String, text: String) {
        // Matches editable fields by their label, so a plain text node with the same words is not
        // picked.
        val field = hasText(label) and hasSetTextAction()
        rule.until(label) { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // performTextReplacement replaces the whole content instead of appending to it.
        rule.onNode(field).performScrollTo().performTextReplacement(text)
    }

    /**
     * Granted on the application shadow, so the app's permission checks pass without a dialog.
     */
    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /**
     * Read as the owner; tests below rely on the server's order of this array.
     */
    private fun photos(id: String) = Cal.call(Cal.user, "objects/$id/photos").getJSONArray("photos")

    /** Presses the camera dialog's shutter once the camera is bound; [others] is how many other «Снять» show. */
    private fun shoot(others: Int = 1) {
        rule.seen("Сделать фотографию")
        val shutter = hasText("Снять") and hasClickAction() and isEnabled()
        // The shutter is one more enabled «Снять» than those already on screen. In the edit form
        // one exists, so others = 1 waits for two; quick capture opens the dialog directly, so it
        // passes 0.
        rule.until("camera") { rule.onAllNodes(shutter).fetchSemanticsNodes().size > others }
        rule.onAllNodes(shutter).onLast().performScrollTo().performClick()
    }

    /** Clicks the first enabled node showing [text], once the photo section is idle again. */
    private fun pressEnabled(text: String) {
        val node = hasText(text) and isEnabled()
        rule.until("«$text» enabled") { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(node).onFirst().performScrollTo().performClick()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    @Test
    fun markersFollowTheCamera() {
        ready(signedIn = false)
        // Signed out, so only objects visible to anyone appear.
        rule.until("central markers") { markers().any { it.first == Places.seed(0) } }
        // Moves the camera to the Kronshtadt area at zoom 14.
        rule.runOnUiThread { map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(59.996, 29.776), 14.0)) }
        rule.until("Kronshtadt") { markers().any { it.first == Places.seed(4) } }
        assertEquals("category-museum-other", markers().toMap()[Places.seed(4)])
        // The place seen before the move must have left the source, so it holds only what the new
        // camera area covers.
        assertTrue(markers().none { it.first == Places.seed(0) })
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun listsByScopeAndPages() {
        // Straight into the server's records, being many; titles that sort first fill the first page of «mine».
        val user = Db.userByEmail("user@map.example")!!
        val type = Db.types.first { it.kind == "point" }
        Db.locked {
            // Titles run from «Абрис 100» to «Абрис 200»; with 101 records, one is left over after
            // a first page of 100.
            repeat(101) {
                val obj = Obj(UUID.randomUUID().toString(), type, Owner(user.id, null), user.id)
                obj.point = 59.62 to 30.76
                obj.values.put("title", "Абрис ${100 + it}")
                Objects.all[obj.id] = obj
            }
        }
        ready()
        rule.press("Моё")
        rule.press("Мои объекты")
        rule.until("first page") { rule.onAllNodes(hasText("Абрис ", substring = true)).fetchSemanticsNodes().size == 100 }
        rule.press("Загрузить ещё")
        rule.until("second page") { rule.onAllNodes(hasText("Абрис ", substring = true)).fetchSemanticsNodes().size == 101 }
        rule.press("Весь список")
        // In the «all» scope the first row must be the lowest of these titles.
        rule.until("all") { objects.scope == "all" && objects.rows.firstOrNull()?.title == "Абрис 100" }
        rule.press("Маршруты")
        // Waits for listBusy to clear so the rows checked are the reloaded ones.
        rule.until("routes only") { objects.scope == "routes" && !objects.listBusy && objects.rows.all { it.geometry == "route" } }
        rule.until("no places") { rule.onAllNodes(hasText("Абрис ", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun filtersByOwnershipAndCategory() {
        // Owned by the signed-in user and without a category, so it must be missing under «Чужие
        // доступные» and present under «Без категории».
        Places.create(Cal.user, "Своя без категории", 59.9380, 30.3200)
        ready()
        rule.press("Фильтры")
        rule.press("Чужие доступные")
        rule.press("Показать список")
        rule.seen("Колоннада собора")
        assertTrue(objects.rows.none { it.title == "Своя без категории" })
        // Reopens the filter panel through the view model, since the list now covers it.
        rule.runOnUiThread { objects.showFilters() }
        rule.press("Все доступные")
        rule.press("Без категории")
        rule.press("Показать список")
        rule.seen("Своя без категории")
        // Every row must have no category, not just the one created here.
        assertTrue(objects.rows.all { it.category == null })
    }

    @Test
    fun opensTheCardFromAMarkerAndFromTheList() {
        ready(signedIn = false)
        rule.until("markers") { markers().isNotEmpty() }
        // Taps at a seeded marker's position; the card must show its title, category and address.
        rule.runOnUiThread { map.performClick(LatLng(59.9343, 30.3351)) }
        rule.seen("Колоннада собора")
        rule.seen("Категория: Достопримечательность")
        rule.seen("Невский проспект, 25, Санкт-Петербург")
        rule.runOnUiThread { objects.close() }
        rule.press("Список")
        rule.press("Дворцовая площадь")
        rule.seen("Дворцовая площадь, 2, Санкт-Петербург")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun createsAPlaceFromALongPress() {
        ready()
        rule.runOnUiThread { map.performLongClick(LatLng(59.9398, 30.3146)) }
        rule.seen("Новый объект")
        rule.seen("Место")
        type("Название *", "Скамейка у арки")
        rule.press("Без категории")
        rule.press("Парк")
        // The address is filled in for the long-pressed point before the object is created.
        rule.seen("Дворцовая площадь, 2, Санкт-Петербург")
        rule.press("Создать объект")
        rule.seen("Личный объект создан. Доступ настраивается в карточке.")
        // After creation, objects.detail holds the new object, and its id is used to read back
        // what the server stored.
        val saved = Cal.call(Cal.user, "objects/${objects.detail!!.getString("id")}").getJSONObject("object")
        // Title, chosen category and the address source must all have been saved.
        assertEquals(listOf("Скамейка у арки", "Парк", "osm_nominatim"),
            listOf(saved.getString("title"), saved.getJSONObject("category").getString("name"), saved.getJSONObject("address").getString("source")))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun theMenuStartsAnEventAndAPlaceAtTheCameraCentre() {
        ready()
        rule.press("Меню")
        rule.press("Событие")
        rule.seen("Новое событие")
        rule.press("Карта")
        rule.press("Меню")
        rule.press("Объект на карте")
        rule.seen("Новый объект")
        // A place started from the menu takes the camera centre as its draft point.
        assertEquals(map.cameraPosition.target!!.let { it.latitude to it.longitude }, objects.draftPoint)
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun aStaleEditOffersToLoadTheCurrentVersion() {
        val id = Places.create(Cal.user, "Старое название")
        open(id)
        rule.press("Изменить")
        type("Название *", "Моё название")
        // Another client changes the object from revision 1, so the form's revision becomes stale
        // before saving.
        Cal.call(Cal.user, "objects/$id", "PATCH", JSONObject().put("expected_revision", 1).put("values", JSONObject().put("title", "С другого телефона")))
        rule.press("Сохранить изменения")
        rule.seen("Данные изменились. Загрузите актуальную версию.")
        rule.press("Загрузить актуальную версию")
        // Loading the current version asks first, because it drops the form's changes.
        rule.seen("Несохранённые изменения формы будут сброшены.")
        rule.press("Загрузить")
        // The other client's title replaces the form's.
        rule.seen("С другого телефона")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun deletesAfterItsConfirmation() {
        val id = Places.create(Cal.user, "Лишняя точка")
        open(id)
        rule.press("Удалить")
        rule.seen("Удалить объект?")
        // The confirmation adds a second clickable «Удалить»; the last one is the dialog's.
        rule.onAllNodes(hasText("Удалить") and hasClickAction()).onLast().performClick()
        rule.seen("Объект удалён.")
        // After deletion the owner's read must fail with 404.
        assertEquals(404, Places.status(Cal.user, "objects/$id"))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun sharesWithAPersonFoundByEmail() {
        val id = Places.create(Cal.user, "Для администратора")
        // Before sharing, the other account cannot even see the object.
        assertEquals(404, Places.status(Cal.admin, "objects/$id"))
        open(id)
        rule.press("Доступ")
        rule.seen("Доступ к объекту")
        type("Email", "admin@map.example")
        rule.press("Найти")
        rule.seen("Получатель: Администратор · admin@map.example")
        // The first «Сохранить доступ» node is used when more than one shows.
        rule.onAllNodes(hasText("Сохранить доступ")).onFirst().performScrollTo().performClick()
        rule.seen("Правила доступа сохранены", substring = true)
        // After saving, the other account can read the object.
        assertEquals("Для администратора", Cal.call(Cal.admin, "objects/$id").getJSONObject("object").getString("title"))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun aSavedRouteCardIsWithdrawnWhenItsRouteChanges() {
        val user = Db.userByEmail("user@map.example")!!
        val route = Obj(UUID.randomUUID().toString(), Db.types.first { it.kind == "route" }, Owner(user.id, null), user.id)
        route.point = 59.93 to 30.30
        route.values.put("title", "Прогулка")
        // Put straight into the server's records as a route owned by the user.
        Db.locked { Objects.all[route.id] = route }
        open(route.id)
        rule.seen("Открыть маршрут")
        // Bumps the route revision on the server only; the card is stale until revalidateRoutes
        // runs.
        Db.locked { route.routeRevision++ }
        // Called directly instead of waiting for whatever triggers it in the app.
        rule.runOnUiThread { objects.revalidateRoutes() }
        rule.seen("Маршрут изменился. Откройте актуальную карточку.")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun thePickerMovesThePointAndTheAddressFollows() {
        ready()
        rule.runOnUiThread { map.performLongClick(LatLng(59.9398, 30.3146)) }
        rule.seen("Дворцовая площадь, 2, Санкт-Петербург")
        rule.press("Уточнить место на карте")
        rule.seen("Уточнить место")
        // The picker map lives in a dialog window, outside the Compose tree, so it is found among
        // the views of the shown dialogs by its content description.
        rule.until("picker map") { ShadowDialog.getShownDialogs().any { dialog -> views(dialog.window!!.decorView).any { it is MapView && it.isAttachedToWindow && it.contentDescription.startsWith("Выбор места") } } }
        val picker = ShadowDialog.getShownDialogs().flatMap { views(it.window!!.decorView) }
            .last { it is MapView && it.isAttachedToWindow && it.contentDescription.startsWith("Выбор места") } as MapView
        // The tap moves the point; confirming must then re-resolve the address for the new point.
        rule.runOnUiThread { picker.getMapAsync { it.performClick(LatLng(59.95, 30.3166)) } }
        rule.press("Использовать это место")
        rule.seen("Петропавловская крепость, 3, Санкт-Петербург")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun takesArrangesAndRemovesPhotos() {
        grant(Manifest.permission.CAMERA)
        val id = Places.create(Cal.user, "С фотографиями")
        open(id)
        rule.press("Изменить")
        repeat(2) { shot ->
            rule.press("Снять")
            shoot()
            // Each shot must reach the server: one photo after the first, two after the second.
            rule.until("photo ${shot + 1}") { photos(id).length() == shot + 1 }
        }
        val first = photos(id).getJSONObject(0).getString("id")
        pressEnabled("На обложку")
        // The id that was first is now at index 1, so the other photo moved to the front.
        rule.until("cover") { photos(id).getJSONObject(1).getString("id") == first }
        pressEnabled("Повернуть")
        // One press of «Повернуть» sets the rotation of the photo at index 0 to 90.
        rule.until("rotation") { photos(id).getJSONObject(0).getInt("rotation") == 90 }
        pressEnabled("Удалить")
        rule.seen("Удалить фотографию?")
        rule.onAllNodes(hasText("Удалить") and hasClickAction()).onLast().performClick()
        // Confirming the delete leaves one photo.
        rule.until("deleted") { photos(id).length() == 1 }
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun aPhotoIsSharedWithOnePersonAndExported() {
        grant(Manifest.permission.CAMERA)
        val id = Places.create(Cal.user, "Фото для одного")
        // Makes the object public through a view grant at revision 1, so below only the photo's
        // own sharing limits who sees it.
        Cal.call(Cal.user, "objects/$id/access", "PUT", JSONObject().put("expected_revision", 1).put("field_access", JSONObject())
            .put("grants", org.json.JSONArray().put(JSONObject().put("principal_kind", "public").put("principal_id", JSONObject.NULL)
                .put("value", "").put("action", "view").put("field_key", ""))))
        open(id)
        rule.press("Изменить")
        rule.press("Снять")
        shoot()
        rule.until("uploaded") { photos(id).length() == 1 }
        rule.press("Доступ")
        type("Email получателя", "admin@map.example")
        rule.press("Найти человека")
        rule.seen("Администратор · admin@map.example")
        rule.press("Добавить получателя")
        rule.press("Сохранить доступ")
        rule.until("recipients") { photos(id).getJSONObject(0).getJSONArray("recipients").length() == 1 }
        // With no token the object is visible but its photo is not, while the one recipient sees
        // it.
        assertEquals(0, Cal.call(null, "objects/$id/photos").getJSONArray("photos").length())
        assertEquals(1, Cal.call(Cal.admin, "objects/$id/photos").getJSONArray("photos").length())
        // Exported to a file the user picks.
        rule.press("Сохранить в файл")
        val file = Uri.parse("content://documents/export.jpg")
        val copy = ByteArrayOutputStream()
        // Bytes the app writes to this URI are captured in `copy`.
        shadowOf(rule.activity.contentResolver).registerOutputStream(file, copy)
        rule.runOnUiThread {
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            // Answers the document picker the app started, with RESULT_OK and the chosen URI.
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        rule.seen("Копия сохранена.")
        val photo = photos(id).getJSONObject(0).getString("id")
        val kept = Base64.decode(Cal.call(Cal.user, "objects/$id/photos/$photo/content").getString("data"), Base64.DEFAULT)
        // The saved file must match, byte for byte, the photo content kept on the server, which is
        // decoded from Base64.
        assertArrayEquals(kept, copy.toByteArray())
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun quickCaptureCreatesAtTheFixWithThePhoto() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        ready()
        rule.onNodeWithContentDescription("Быстро создать объект — фото и текущее место").performClick()
        rule.seen("Сделать фотографию")
        val manager = rule.activity.getSystemService(LocationManager::class.java)
        rule.runOnUiThread {
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // A GPS fix with 8 m accuracy and current timestamps is fed to the app.
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 59.95; longitude = 30.3166; accuracy = 8f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // The fix's accuracy is shown before the shot is taken.
        rule.seen("Точность места: ±8 м")
        // Quick capture opens the camera dialog directly, so no other «Снять» is on screen.
        shoot(others = 0)
        rule.seen("Новый объект")
        // The shot is held in the form until the object is created.
        rule.seen("Убрать снимок")
        rule.seen("Петропавловская крепость, 3, Санкт-Петербург")
        type("Название *", "Снято на месте")
        rule.press("Создать объект")
        rule.seen("Личный объект создан. Доступ настраивается в карточке.")
        val id = objects.detail!!.getString("id")
        // The held photo is uploaded to the new object after creation.
        rule.until("staged photo sent") { photos(id).length() == 1 }
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun aCoarseFixMustBeConfirmedBeforeSaving() {
        ready()
        rule.runOnUiThread {
            // Starts the form directly with a 500 m fix, passing what QuickCapturePolicy decides
            // for that accuracy.
            objects.beginCreate(59.95, 30.3166, UUID.randomUUID().toString(), "Точность места: ±500 м", QuickCapturePolicy.needsConfirmation(500f))
        }
        rule.until("types") { !objects.busy && objects.types.isNotEmpty() }
        rule.seen("Место определено неточно. Проверьте точку на карте.")
        type("Название *", "Примерно здесь")
        // Creating stays disabled until the point is confirmed.
        rule.seen("Создать объект").assertIsNotEnabled()
        rule.press("Место верное")
        rule.seen("Создать объект").assertIsEnabled()
    }
}
