/*
 * Runs MainActivity's account flows end to end under Robolectric and checks both what the screen
 * shows and what AccountStore keeps. Each test either launches the activity directly through
 * start(), or first saves a login through the API so that the launch has one to restore. The
 * account panel is reached from the profile page, and its fields and buttons are driven through
 * Compose semantics matchers. Db state is shared by every test, so a test that changes it restores
 * it in a finally block, and new emails carry nanoTime so they stay unique. Each wait is limited
 * to 15 seconds.
 */
package online.elvotro.mapka.preview

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.elvotro.mapka.standin.Db
import online.elvotro.mapka.standin.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs through MainActivity's profile page and AccountScreen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The init block comes before the rule and field declarations, so it runs before AccountStore
     * or any activity is created.
     */
    init {
        StandIn.begin()
        // GeoRuntime, which a logout ends, outlives the earlier tests' applications.
        GeoPhone.forget()
    }

    /**
     * An empty rule launches nothing itself, so a test can save a login before start() launches
     * the activity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Reads and writes the same saved login as the app: tests seed it before launch and check it
     * after logouts and refused logins.
     */
    private val store = AccountStore(app)
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use asks the current activity's store and gets the instance the screen is
     * bound to, not a fresh view model.
     */
    private val account get() = ViewModelProvider(activity)[AccountViewModel::class.java]

    /**
     * Stays null when a test fails before launching, and close() then does nothing.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun start() {
        // onActivity runs on the main thread with the launched activity, so the lateinit field is
        // set before awaitMap reads it through its lambda.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.awaitMap { activity }
    }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Goes straight to the API and bypasses the UI. Each call opens one more session under the
     * given device name, and its reply is what store.save accepts.
     */
    private fun login(email: String, password: String, device: String = "Тест"): JSONObject = runBlocking {
        AccountApi().request("login", "POST", JSONObject().put("email", email).put("password", password).put("device_name", device))
    }

    private fun openAccount() {
        // Several nodes can carry this label; the first one is taken.
        rule.onAllNodesWithText("Профиль")[0].performClick()
        // The entry's label depends on verification, so it is picked from account.verified at the
        // moment of the call.
        rule.onNodeWithText(if (account.verified) "Аккаунт" else "Войти").performClick()
    }

    /**
     * The field is found by its label together with a set-text action, scrolled into view inside
     * the dialog, and its whole content is replaced.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    /** Clicks a button of the account panel (a scrolling dialog above the home page). */
    private fun click(text: String) {
        // isEnabled keeps the wait going while a request disables the button, and the dialog
        // ancestor excludes same-text nodes on the page beneath.
        val button = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()) and isEnabled()
        rule.waitUntil("«$text» enabled", 15_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(button).performScrollTo().performClick()
    }
    /** Waits for view-model state; idling lets the replies reach the main thread. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); condition() }
    /** Waits for [text] on screen. A logout is awaited by its login form: a poll's 401 landing meanwhile leaves its own message. */
    private fun waitFor(text: String) = try {
        // substring is true, so a prefix of a longer server message is enough to match.
        rule.waitUntil("«$text»", 15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // The timeout is rethrown with every text then on screen, so the failure shows what
        // appeared instead.
        throw AssertionError("«$text» not on screen: ${rule.screenTexts()}", e)
    }

    private fun signInThroughTheForm(email: String, password: String) {
        openAccount()
        type("Email", email)
        type("Пароль", password)
        click("Войти")
        waitFor("Вы вошли в аккаунт.")
    }

    @Test
    fun restoresTheSavedLoginAtStart() {
        // Saved before launch, so the start-up check verifies the login without any form being
        // used.
        store.save(login("user@map.example", "mapka-user-2025"))
        start()
        until { account.verified }
        assertEquals("Тестовый участник", account.profile!!.name)
    }

    @Test
    fun wipesAnUnreadableSavedLogin() {
        // The value is written under the key that AccountStore reads, and commit writes it
        // synchronously before the activity starts; the test then expects the key to be removed.
        app.getSharedPreferences("account-v1", 0).edit().putString("login", "broken").commit()
        start()
        openAccount()
        waitFor("Сохранённый вход недоступен. Войдите снова.")
        assertNull(app.getSharedPreferences("account-v1", 0).getString("login", null))
    }

    @Test
    fun showsSelfRegistrationOnlyWhenTheServerAllowsIt() {
        // finally sets the flag back even on failure, so later tests in the shared Db still offer
        // registration.
        Db.locked { Db.selfRegistration = false }
        try {
            start()
            openAccount()
            rule.onNodeWithText("Зарегистрироваться").assertDoesNotExist()
        } finally {
            Db.locked { Db.selfRegistration = true }
        }
    }

    @Test
    fun requestsRegistrationAndShowsTheServersMessage() {
        start()
        openAccount()
        waitFor("Зарегистрироваться")
        click("Зарегистрироваться")
        type("Имя", "Новый участник")
        // nanoTime makes the address new on every run, because registered users stay in the shared
        // Db.
        type("Email", "new-${System.nanoTime()}@map.example")
        click("Получить письмо подтверждения")
        waitFor("Письмо со ссылкой для установки пароля отправлено")
    }

    @Test
    fun logsInAndAWrongPasswordStoresNothing() {
        start()
        openAccount()
        type("Email", "user@map.example")
        type("Пароль", "not-the-password")
        click("Войти")
        waitFor("Неверный email или пароль.")
        // A refused login must save nothing. The same form is then reused with the right password,
        // whose reply is saved with the user's email.
        assertNull(store.read())
        type("Пароль", "mapka-user-2025")
        click("Войти")
        waitFor("Вы вошли в аккаунт.")
        assertEquals("user@map.example", store.read()!!.getJSONObject("user").getString("email"))
    }

    @Test
    fun rechecksTheSessionAndA401OnTheCurrentTokenLogsOut() {
        start()
        signInThroughTheForm("user@map.example", "mapka-user-2025")
        val token = store.read()!!.getString("token")
        // Revokes every session, the current one included, so the forced refresh below gets a 401
        // for the token the app holds.
        runBlocking { AccountApi().request("logout-all", "POST", token = token) }
        // Run on the UI thread, where the view model's state is changed.
        rule.runOnUiThread { account.refresh(force = true) }
        waitFor("Сеанс завершён или доступ отозван. Войдите снова.")
        assertNull(store.read())
    }

    @Test
    fun retryConfirmsASavedLoginAfterAnOutage() {
        store.save(login("user@map.example", "mapka-user-2025"))
        // Stopping the server before launch makes the start-up check of the saved login fail.
        // until then waits for that check to end, and finally restarts the server so that Retry
        // can reach it.
        StandInServer.stop()
        try {
            scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
            until { !account.busy }
            openAccount()
            waitFor("Не удалось подтвердить сохранённый вход.")
        } finally {
            StandInServer.start()
        }
        click("Повторить")
        until { account.verified }
    }

    @Test
    fun listsSessionsEndsOneAndTheOthers() {
        start()
        signInThroughTheForm("user@map.example", "mapka-user-2025")
        // Two more sessions for the same user under other device names, so three sessions exist in
        // all.
        login("user@map.example", "mapka-user-2025", "Планшет")
        login("user@map.example", "mapka-user-2025", "Ноутбук")
        click("Устройства и сеансы")
        waitFor("Ноутбук")
        rule.onNodeWithText("Этот телефон").assertExists()
        rule.onAllNodesWithText("Завершить")[0].performClick()
        waitFor("Сеанс завершён.")
        click("Завершить другие сеансы")
        waitFor("Другие сеансы завершены.")
        val token = store.read()!!.getString("token")
        val left = runBlocking { AccountApi().request("sessions", token = token) }.getJSONArray("sessions")
        // One session was ended and then all the others, so only the phone's current session is
        // left: three made, one remaining.
        assertEquals(1, left.length())
    }

    @Test
    fun changesThePasswordAndKeepsTheNewToken() {
        val email = "pass-${System.nanoTime()}@map.example"
        // A new user is inserted with a known hashed password, so changing its password leaves the
        // shared test user untouched.
        Db.locked { Db.users[Db.id()] = online.elvotro.mapka.standin.User(Db.id(), email, "Смена", false, true, Db.hash("old-password-123")) }
        start()
        signInThroughTheForm(email, "old-password-123")
        val old = store.read()!!.getString("token")
        click("Сменить пароль")
        type("Текущий пароль", "old-password-123")
        type("Новый пароль", "new-password-456")
        type("Повторите пароль", "new-password-456")
        click("Сохранить пароль")
        waitFor("Пароль изменён.")
        val saved = store.read()!!.getString("token")
        // A password change replaces the saved token, and the new token must still authenticate
        // with me.
        assertNotEquals(old, saved)
        assertEquals(email, runBlocking { AccountApi().request("me", token = saved) }.getJSONObject("user").getString("email"))
    }

    @Test
    fun logsOutEverywhereAfterTheConfirmationAndEndsGeoWork() {
        start()
        signInThroughTheForm("user@map.example", "mapka-user-2025")
        val token = store.read()!!.getString("token")
        // Set before the logout, so the check below shows that logging out everywhere turned the
        // flag off.
        GeoRuntime.setFlag("own", true)
        click("Выйти везде")
        // Confirms the dialog that the logout-everywhere button opens.
        rule.onNodeWithText("Да").performClick()
        waitFor("Войти в тестовую версию")
        assertNull(store.read())
        assertEquals(false, GeoRuntime.flags["own"])
        // runCatching keeps the failure; the old token must now be refused with status 401.
        val gone = runCatching { runBlocking { AccountApi().request("me", token = token) } }.exceptionOrNull()
        assertEquals(401, (gone as AccountProblem).status)
    }

    @Test
    fun logsOut() {
        start()
        signInThroughTheForm("user@map.example", "mapka-user-2025")
        click("Выйти")
        waitFor("Войти в тестовую версию")
        assertNull(store.read())
        assertFalse(account.verified)
    }

    @Test
    fun theAdminEntryOpensTheAdminPanelForAnAdminOnly() {
        start()
        signInThroughTheForm("user@map.example", "mapka-user-2025")
        // The entry is absent for an ordinary user. After logging in as an admin, the click must
        // start an activity whose data is the admin URI, read back through Robolectric's shadow of
        // the application.
        rule.onNodeWithText("Панель администрирования").assertDoesNotExist()
        click("Выйти")
        waitFor("Войти в тестовую версию")
        type("Email", "admin@map.example")
        type("Пароль", "mapka-admin-2025")
        click("Войти")
        waitFor("Администратор")
        click("Панель администрирования")
        assertEquals(Uri.parse("https://app.example/admin/"), shadowOf(app).nextStartedActivity.data)
    }
}
