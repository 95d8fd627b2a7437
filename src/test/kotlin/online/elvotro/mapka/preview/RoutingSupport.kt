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
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isEnabled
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
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@Retention(AnnotationRetention.RUNTIME)
annotation class AsUser(val email: String, val password: String)

/** Before the app starts: GeoRuntime forgets the previous test's application, and the [AsUser] login is saved. */
class RoutePhone : TestWatcher() {
    /** The session of the [AsUser] account, for arranging its data as another phone would. */
    var token: String? = null

    override fun starting(description: Description) {
        StandIn.begin()
        GeoPhone.forget()
        // Consents read in an earlier test's process stay cached in GeoRuntime; a new start reads the new one's.
        GeoRuntime.confirmedRoutingConsent.clear()
        GeoRuntime.navigationConsentValues.clear()
        val user = description.getAnnotation(AsUser::class.java) ?: description.testClass.getAnnotation(AsUser::class.java) ?: return
        val login = api(null, "login", "POST", JSONObject().put("email", user.email).put("password", user.password).put("device_name", "test"))
        token = login.getString("token")
        AccountStore(ApplicationProvider.getApplicationContext()).save(JSONObject().put("token", token).put("user", login.getJSONObject("user")))
    }
}

private const val PLACE_TYPE = "7fda124c-0596-4c55-9c64-53799b0e33fd"

/** A place of type «Место» created by [token]'s user at the point; its id. */
internal fun createPlace(token: String, title: String, latitude: Double, longitude: Double): String = UUID.randomUUID().toString().also { id ->
    api(token, "objects", "POST", JSONObject().put("id", id).put("type_id", PLACE_TYPE).put("type_version", 1).put("category_id", JSONObject.NULL)
        .put("point", JSONObject().put("latitude", latitude).put("longitude", longitude)).put("values", JSONObject().put("title", title)))
}

/** Moves the object, at its current revision. */
internal fun movePlace(token: String, id: String, latitude: Double, longitude: Double) {
    val revision = api(token, "objects/$id").getJSONObject("object").getLong("revision")
    api(token, "objects/$id", "PATCH", JSONObject().put("expected_revision", revision)
        .put("point", JSONObject().put("latitude", latitude).put("longitude", longitude)))
}

internal fun deleteObject(token: String, id: String) {
    val revision = api(token, "objects/$id").getJSONObject("object").getLong("revision")
    api(token, "objects/$id", "DELETE", JSONObject().put("expected_revision", revision))
}

internal fun api(token: String?, path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
    runBlocking { AccountApi().request(path, method, body, token) }

/** The app under test from its start, with the taps, map clicks and fixes a person and the phone would give. */
internal class MapkaPhone(private val rule: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>) {
    val activity get() = rule.activity
    val map get() = activity.map!!
    val routing get() = ViewModelProvider(activity)[RoutingViewModel::class.java]

    /** The node with the text, scrolled into a lazy list when needed; the screen's texts when it never shows. */
    fun await(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        fun shown() = rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        fun listed() = rule.onAllNodes(hasScrollToNodeAction()).let { lists ->
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(text, substring)) }.isSuccess }
        }
        try {
            rule.waitUntil("«$text»", 20_000) { shown() || listed() }
        } catch (e: Throwable) {
            throw AssertionError("«$text» not among: " + rule.screenTexts().joinToString(" | "), e)
        }
        return rule.onAllNodes(hasText(text, substring)).onFirst()
    }

    /** Taps the node once it is enabled (actions wait while a request runs). */
    fun tap(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        await(text, substring)
        rule.waitUntil("«$text» enabled", 20_000) { rule.onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text, substring) and isEnabled()).onFirst().scrolled().performClick()
    }
    fun gone(text: String) = rule.waitUntil("no «$text»", 20_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }
    /** Waits for the condition while the phone's time runs on by [step] ms a look. */
    fun until(what: String, step: Long = 0, condition: () -> Boolean) =
        rule.waitUntil(what, 20_000) { rule.mainClock.advanceTimeBy(step); GeoPhone.idle(step); condition() }
    fun mapTap(latitude: Double, longitude: Double) = rule.runOnUiThread { map.performClick(LatLng(latitude, longitude)) }
    /** The switch or check box in the row of [label]. */
    fun toggle(label: String) {
        val row = await(label).scrolled().fetchSemanticsNode().boundsInWindow
        val boxes = rule.onAllNodes(isToggleable() and hasAnySibling(hasText(label)))
        boxes[boxes.fetchSemanticsNodes().indexOfFirst { it.boundsInWindow.top < row.bottom && it.boundsInWindow.bottom > row.top }].performClick()
    }

    /** The card of the object drawn at the point, opened by a tap on the map zoomed in so that no nearby object is hit. */
    fun card(latitude: Double, longitude: Double) {
        rule.runOnUiThread { map.cameraPosition = CameraPosition.Builder().target(LatLng(latitude, longitude)).zoom(18.0).build() }
        until("the object on the map", 200) {
            source("mapka-objects-source").any { (it.geometry() as Point).let { p -> p.latitude() == latitude && p.longitude() == longitude } }
        }
        mapTap(latitude, longitude)
        await("Досягаемость отсюда")
    }
    fun source(id: String) = map.style!!.getSourceAs<GeoJsonSource>(id)!!.querySourceFeatures(null)

    /** The n-th clickable node after the one labelled [anchor], for buttons whose labels are kept hidden in the code. */
    fun clickableAfter(anchor: String, n: Int) {
        await(anchor)
        val nodes = rule.onAllNodes(hasClickAction())
        val index = nodes.fetchSemanticsNodes().indexOfFirst { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == anchor }
        }
        check(index >= 0) { "no «$anchor»" }
        nodes[index + n].scrolled().performClick()
    }

    /** Scrolled into view when it lies in a scrolling container. */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /** The map and the home screen, or what is on screen instead. */
    fun started() = try { rule.awaitMap { activity } } catch (e: Throwable) { throw AssertionError(rule.screenTexts().joinToString(" | "), e) }

    /** Route builder opened from the map menu. */
    fun builder() {
        started()
        tap("Меню"); tap("Маршрут"); await("Точки (0)")
    }

    fun pick(button: String, at: LatLng) { tap(button); mapTap(at.latitude, at.longitude) }

    fun calculated(from: LatLng = A, to: LatLng = B) {
        pick("Выбрать начало", from); pick("Выбрать финиш", to)
        tap("Построить"); await("Пересчитать")
    }

    /** Consents given in the route settings: the position, the navigation ones named, and the voice. */
    fun consents(position: Boolean, vararg navigation: String, voice: Boolean = false) {
        tap("Параметры"); await("Параметры маршрута")
        if (position) { toggle("Моя позиция для маршрута"); tap("Разрешить"); until("position consent") { routing.gpsAllowed } }
        for (label in navigation) { toggle(label); tap("Разрешить") }
        if (voice) { toggle("Голосовые подсказки"); until("voice") { routing.voiceEnabled } }
        until("consents saved") { routing.navigationConsentSaving == 0 }
        tap("Готово")
    }

    /** A fix at the point, then the navigation ticks of [seconds] seconds. */
    fun drive(at: LatLng, seconds: Long = 2, accuracy: Float = 8f) {
        GeoPhone.fix(at.latitude, at.longitude, System.currentTimeMillis() + clock, accuracy)
        repeat(seconds.toInt()) { clock += 1_000; GeoPhone.idle(1_000); Thread.sleep(30); GeoPhone.idle() }
    }

    private var clock = 0L

    companion object {
        val A = LatLng(59.93, 30.30)
        val B = LatLng(59.931, 30.30)
    }
}

internal fun seedId(title: String) = Db.locked { Objects.all.values.first { it.values.optString("title") == title }.id }
