package online.elvotro.mapka.preview

import android.Manifest
import android.app.Application
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Arranges server data through the app's own client, as another phone would. */
internal object Cal {
    private const val TYPE = "ec16f8a3-cad7-4e23-ad3a-b5264d3ac975"
    // Fresh sessions each time: the server on the port may be another test run's.
    val admin get() = login("admin@map.example", "mapka-admin-2025")
    val user get() = login("user@map.example", "mapka-user-2025")

    fun call(token: String?, path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        runBlocking { AccountApi().request(path, method, body, token) }

    fun login(email: String, password: String): String =
        call(null, "login", "POST", JSONObject().put("email", email).put("password", password).put("device_name", "test")).getString("token")

    /** A timed event by [token]'s user, at noon of [day] in the phone's zone, titled [title]. */
    fun event(token: String, title: String, day: LocalDate = LocalDate.now(), extra: JSONObject.() -> Unit = {}): JSONObject {
        val noon = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        val event = JSONObject().put("values", JSONObject().put("title", title)).put("timezone", "Europe/Moscow")
            .put("all_day", false).put("start", noon.toString()).put("end", noon.plusSeconds(3600).toString()).apply(extra)
        return call(token, "calendar/events", "POST", JSONObject().put("id", UUID.randomUUID().toString())
            .put("type_id", TYPE).put("type_version", 1).put("event", event)).getJSONObject("event")
    }

    fun act(token: String, event: JSONObject, action: String): JSONObject = call(token, "calendar/events/${event.getString("id")}/actions",
        "POST", JSONObject().put("action", action).put("expected_revision", event.getInt("revision")).put("reason", "")).getJSONObject("event")

    fun register(token: String, event: JSONObject, action: String): JSONObject = call(token, "calendar/events/${event.getString("id")}/registrations",
        "POST", JSONObject().put("action", action).put("terms_version", event.getInt("terms_version"))).getJSONObject("event")

    /** Submitted by its organizer and approved by the admin. */
    fun publish(token: String, event: JSONObject): JSONObject = act(admin, act(token, event, "submit"), "approve")
}

@Retention(AnnotationRetention.RUNTIME)
annotation class SignedIn(val email: String, val password: String)

/**
 * Saves the login of the test's [SignedIn] account before the app starts, as an earlier session would have;
 * without the annotation no login is saved. Robolectric may leave applicationContext (which the view models
 * read through) on an earlier test's application, so both stores are written.
 */
class SavedLogin : TestWatcher() {
    override fun starting(description: Description) {
        StandIn.begin()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val stores = listOf(AccountStore(app), AccountStore(app.applicationContext))
        stores.forEach { it.clear() }
        val signedIn = description.getAnnotation(SignedIn::class.java) ?: return
        val token = Cal.login(signedIn.email, signedIn.password)
        val login = JSONObject().put("token", token).put("user", Cal.call(token, "me").getJSONObject("user"))
        stores.forEach { it.save(login) }
    }
}

/** Waits for a node with [text]; on timeout the error lists the texts on screen. */
internal fun ComposeTestRule.await(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    try {
        waitUntil("«$text»", 20_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("«$text» not on screen: ${screenTexts()}", e)
    }
    return onAllNodes(hasText(text, substring)).onFirst()
}

/** Clicks the switch or check box in the row of [label]. */
internal fun ComposeTestRule.toggleBeside(label: String) {
    val text = onNode(hasText(label) and !isToggleable()).performScrollTo().fetchSemanticsNode().boundsInRoot
    val toggles = onAllNodes(isToggleable())
    val index = toggles.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < text.bottom && it.boundsInRoot.bottom > text.top }
    toggles[index].performClick()
}

/** Taps the first node with [text] once it is enabled (actions wait while a request runs). */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    await(text, substring)
    waitUntil("«$text» enabled", 20_000) { onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring) and isEnabled()).onFirst().performScrollTo().performClick()
}

/** The same two under the names other parts' tests call. */
internal fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = await(text, substring)
internal fun ComposeTestRule.tapText(text: String, substring: Boolean = false) = tap(text, substring)

private fun texts(pattern: Regex) = SemanticsMatcher("text ~ $pattern") { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { pattern.matches(it.text) }
}

/** Sets the [index]-th date button of the editor (start, end, deadlines) through its platform dialog. */
internal fun ComposeTestRule.pickDate(index: Int, year: Int, month: Int, day: Int) {
    onAllNodes(texts(Regex("""\d\d\.\d\d\.\d{4}""")))[index].performScrollTo().performClick()
    runOnIdle {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month - 1, day) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}

internal fun ComposeTestRule.pickTime(index: Int, hour: Int, minute: Int) {
    onAllNodes(texts(Regex("""\d\d:\d\d""")))[index].performScrollTo().performClick()
    runOnIdle {
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}

/** Starts on the map, waits until the saved login (if any) is checked, and opens the calendar tab. */
internal fun ComposeTestRule.openCalendar(activity: () -> MainActivity) {
    awaitMap(activity)
    waitUntil("the login checked", 20_000) { !activity().account.busy }
    onNodeWithText("Календарь").performClick()
    waitUntil(10_000) { onAllNodes(hasContentDescription("Следующий месяц")).fetchSemanticsNodes().isNotEmpty() }
}

/** An account view model signed in through its own login, as the app's account screen signs in. */
internal fun ComposeTestRule.signedIn(email: String, password: String): AccountViewModel {
    val account = AccountViewModel(ApplicationProvider.getApplicationContext())
    waitUntil(10_000) { !account.busy }
    account.login(email, password)
    waitUntil("login", 10_000) { account.verified }
    return account
}
