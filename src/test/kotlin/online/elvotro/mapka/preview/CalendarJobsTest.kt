/*
 * Runs the calendar flows of MainActivity from app start under Robolectric, with every test signed
 * in by the SavedLogin rule through its SignedIn annotation. Server data is set up and changed
 * directly through the Cal helpers, before and during the UI steps, so each test can check that
 * the screen catches up on refresh, on the timed check, on a poll or on a refused save. The rule
 * order makes the login rule run before the compose rule launches the activity. Helpers cover what
 * plain finders cannot: delivering new intents, scrolling the sideways day grid and switching
 * accounts. The notification tests also inspect JobScheduler's pending job 6301 and the
 * notifications that get posted.
 */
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
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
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
import androidx.lifecycle.ViewModelProvider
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

/** The calendar jobs of issue 6, each from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the order-1 compose rule
     * launches the activity.
     */
    @get:Rule(order = 0)
    val login = SavedLogin()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it always gives the rule's current activity.
     */
    private val context get() = rule.activity

    private fun calendar() = rule.openCalendar { rule.activity }

    /** Delivers [action] as a new intent, then gives back the launch intent, by which the test rule finds its activity. */
    private fun intent(action: String) {
        // onNewIntent is protected on Activity, so it is looked up by reflection and made
        // accessible to be called directly.
        val onNewIntent = android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        rule.runOnUiThread {
            // Read before delivery, so it can be put back whatever the handler does to
            // activity.intent.
            val launch = rule.activity.intent
            onNewIntent.invoke(rule.activity, Intent(action))
            rule.activity.intent = launch
        }
    }

    /** Picks [day]; the grid scrolls sideways inside the page, which performScrollTo alone does not scroll, so the grid comes first. */
    private fun tile(day: LocalDate) {
        // Dates are matched by their Russian form (day, full month name, four-digit year) as a
        // substring of the tile's longer description.
        val label = hasContentDescription(day.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))), substring = true)
        // Picks the horizontally scrollable node that holds the tile and scrolls it into view
        // first; only then can the tile itself be scrolled to.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and hasAnyDescendant(label)).performScrollTo()
        rule.onNode(label).performScrollTo().performClick()
    }

    /** Closes the object screen opened over the calendar. */
    private fun closeObject() = rule.onAllNodes(hasContentDescription("Назад")).onLast().performClick()

    /** Clicks the control described by [description] once it is enabled. */
    private fun press(description: String) {
        // Waits up to 10 seconds, since controls are disabled while a load is running.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(description) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription(description) and isEnabled()).performClick()
    }

    /** Logs out through the account screen and logs in as [email]. */
    private fun switchAccount(email: String, password: String) {
        rule.onNodeWithText("Профиль").performClick()
        rule.tap("Аккаунт")
        rule.tap("Выйти")
        rule.await("Войти в тестовую версию")
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Пароль").performTextReplacement(password)
        // Several clickable nodes read the same text, and the form's button is the last of them.
        rule.onAllNodes(hasText("Войти") and hasClickAction()).onLast().performClick()
        rule.await("Вы вошли в аккаунт.")
    }

    /**
     * Counts matching nodes; tests wait for 0 to see a screen or a row disappear.
     */
    private fun rows(title: String, substring: Boolean = false) = rule.onAllNodes(hasText(title, substring)).fetchSemanticsNodes().size

    /** A point object anyone may see, for events to be linked to. */
    private fun place(): JSONObject = Cal.call(Cal.user, "objects?scope=shared&geometry_kind=point").getJSONArray("objects").getJSONObject(0)

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun opensFromItsTabAnObjectCardAndTheNoticeIntent() {
        // Linked through linked_object_id, so the card offers to open the object and the object
        // lists the event.
        Cal.event(Cal.user, "Встреча у места") { put("linked_object_id", place().getString("id")) }
        calendar()
        rule.tap("Встреча у места")
        rule.tap("Открыть связанный объект")
        rule.tap("События этого места или маршрута")
        rule.await("События этого места")
        rule.await("Встреча у места")
        // The notice intent must replace the place's event list with the calendar.
        intent("CALENDAR_NOTICES")
        rule.waitUntil(10_000) { rows("События этого места") == 0 }
        rule.await("Календарь")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun browsesMonthsScopesPagesAndRefreshes() {
        // The 15th exists in every month, so the date is always valid.
        val day = LocalDate.now().plusMonths(1).withDayOfMonth(15)
        // 51 events on one day: the first page shows 50, and the 51st appears only after the next
        // page is loaded.
        repeat(51) { Cal.event(Cal.user, "Лист $it", day) }
        calendar()
        press("Следующий месяц")
        rule.await(day.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru"))))
        tile(day)
        rule.waitUntil(10_000) { rows("Лист ", substring = true) == 50 }
        rule.tap("Дальше")
        rule.waitUntil(10_000) { rows("Лист ", substring = true) == 51 }
        // The public scope lists none of these events; the created-by-me scope brings the first
        // page of 50 back.
        rule.tap("Публичные")
        rule.await("Событий нет", substring = true)
        rule.tap("Созданные мной")
        rule.waitUntil(10_000) { rows("Лист ", substring = true) == 50 }
        // A day before the others, so the new event comes on the first page (pages follow the start time).
        tile(day.minusDays(1))
        rule.await("Событий нет", substring = true)
        // Added after the day is on screen, so it can appear only through the refresh.
        Cal.event(Cal.user, "Добавлено позже", day.minusDays(1))
        rule.tap("Обновить")
        rule.await("Добавлено позже")
        listOf("Моя повестка", "Групповые").forEach { rule.await(it) }
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun aCardOpensReloadsAndIsWithdrawnWhenTheEventGoes() {
        // Published by the admin with registration on, so its card shows the approval status and
        // later the closed registration.
        val event = Cal.publish(Cal.admin, Cal.event(Cal.admin, "Лекция в саду") { put("registration_enabled", true) })
        calendar()
        rule.tap("Лекция в саду")
        rule.await("Публикация одобрена")
        Cal.act(Cal.admin, Cal.call(Cal.admin, "calendar/events/${event.getString("id")}").getJSONObject("event"), "close")
        rule.tap("Обновить")
        rule.await("Запись закрыта")
        Cal.act(Cal.admin, Cal.call(Cal.admin, "calendar/events/${event.getString("id")}").getJSONObject("event"), "cancel")
        // The 15 s check finds it gone and drops the card.
        rule.mainClock.advanceTimeBy(16_000)
        // The Compose clock and Robolectric's main looper are both moved 16 seconds, past the
        // 15-second check, so that delayed work on either one runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        rule.waitUntil(20_000) { rows("Публикация одобрена") == 0 }
        // Once the card is dropped, the month view with its next-month control is back.
        rule.onNodeWithContentDescription("Следующий месяц").assertExists()
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun theCardShowsItsPointOpensItsPlaceAndItsAccess() {
        val place = place()
        val event = Cal.event(Cal.user, "У колоннады") { put("linked_object_id", place.getString("id")) }
        calendar()
        rule.tap("У колоннады")
        rule.tap("Открыть связанный объект")
        rule.await(place.getString("title"))
        // The object opens over the card, which is there again once it closes.
        closeObject()
        rule.tap("Доступ события")
        // Access opens the event in the objects view model, so its detail id must equal the
        // event's id.
        val objects = ViewModelProvider(rule.activity)[ObjectsViewModel::class.java]
        rule.waitUntil(10_000) { rule.waitForIdle(); objects.detail?.getString("id") == event.getString("id") }
        closeObject()
        rule.tap("Показать точку на карте")
        val point = place.getJSONObject("point")
        // The map must centre exactly on the object's stored coordinates.
        rule.waitUntil(10_000) {
            rule.activity.map!!.cameraPosition.target!!.let { it.latitude == point.getDouble("latitude") && it.longitude == point.getDouble("longitude") }
        }
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun theAgendaSavesWithAReminderAndRemoves() {
        val event = Cal.event(Cal.user, "Своя встреча")
        calendar()
        rule.tap("Своя встреча")
        rule.tap("Сохранить в мою повестку")
        rule.tap("Выключено")
        rule.tap("За час")
        rule.await("За час")
        // The reminder chosen in the UI is stored on the server as 60 minutes.
        assertEquals(60, Cal.call(Cal.user, "calendar/events/${event.getString("id")}").getJSONObject("event").getInt("reminder_minutes"))
        rule.tap("Убрать из моей повестки")
        rule.await("Сохранить в мою повестку")
        assertEquals(false, Cal.call(Cal.user, "calendar/events/${event.getString("id")}").getJSONObject("event").getBoolean("saved"))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun aParticipantAppliesAcceptsNewTermsAndCancels() {
        // Today at 12:00 local time, from which the moved times are built.
        val start = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        val event = Cal.publish(Cal.admin, Cal.event(Cal.admin, "Экскурсия с записью") { put("registration_enabled", true) })
        calendar()
        rule.tap("Экскурсия с записью")
        rule.tap("Записаться и принять правила")
        rule.await("Ожидает подтверждения")
        // The organizer moves the event by an hour; approval asks participants to agree again.
        val id = event.getString("id")
        val current = Cal.call(Cal.admin, "calendar/events/$id").getJSONObject("event")
        // A copy moved one hour later, with start at +3600 s and end at +7200 s, sent with the
        // current revision so the patch is accepted.
        val moved = JSONObject().put("values", current.getJSONObject("values")).put("timezone", "Europe/Moscow").put("all_day", false)
            .put("start", start.plusSeconds(3600).toString()).put("end", start.plusSeconds(7200).toString())
            .put("registration_enabled", true).put("consent_until", start.toString())
        Cal.call(Cal.admin, "calendar/events/$id", "PATCH", JSONObject().put("event", moved).put("expected_revision", current.getInt("revision")))
        // The event is fetched again after the patch so that its newest state is published.
        Cal.publish(Cal.admin, Cal.call(Cal.admin, "calendar/events/$id").getJSONObject("event"))
        rule.tap("Обновить")
        rule.await("Нужно согласие на перенос")
        rule.tap("Принять правила и вместимость")
        rule.await("Участие подтверждено")
        rule.tap("Отменить запись")
        rule.await("Участие отменено")
    }

    @Test
    @SignedIn("admin@map.example", "mapka-admin-2025")
    fun theOrganizerRunsTheEventAndItsParticipants() {
        val event = Cal.publish(Cal.admin, Cal.event(Cal.admin, "Большой забег") { put("registration_enabled", true) })
        // The user applies before the admin opens the card, so there is a request to decide on.
        Cal.register(Cal.user, event, "apply")
        calendar()
        rule.tap("Большой забег")
        // Each decision empties the list; it is loaded again to see the result.
        for ((button, status) in listOf("Подтвердить" to "Участие подтверждено", "Убрать участника" to "Участие отменено")) {
            rule.tap("Загрузить участников")
            rule.tap(button)
            rule.await("Статус участия обновлён.")
            rule.tap("Загрузить участников")
            rule.await(status)
        }
        // The event is read again before the new application, since it changed since publication.
        Cal.register(Cal.user, Cal.call(Cal.user, "calendar/events/${event.getString("id")}").getJSONObject("event"), "apply")
        rule.tap("Загрузить участников")
        rule.tap("Отклонить заявку")
        rule.await("Статус участия обновлён.")
        rule.tap("Загрузить участников")
        rule.await("Заявка отклонена")
        rule.tap("Закрыть запись")
        rule.await("Возобновить запись")
        rule.tap("Создать проект изменений")
        rule.await("Изменить событие")
        rule.tap("Сохранить")
        rule.await("Проект изменений")
        rule.tap("Обновить публикацию")
        rule.await("Одобрить изменения")
        rule.tap("Отозвать проект")
        rule.waitUntil(10_000) { rows("Проект изменений") == 0 }
        rule.tap("Отменить событие…")
        // The last clickable node with exactly this text is taken, which is the confirming button.
        rule.onAllNodes(hasText("Отменить событие") and hasClickAction()).onLast().performClick()
        rule.await("Событие отменено")
    }

    @Test
    @SignedIn("admin@map.example", "mapka-admin-2025")
    fun theModeratorApprovesAndRejectsFromTheQueue() {
        // Two events are submitted by the user, so the admin's moderation queue holds both of
        // them.
        Cal.act(Cal.user, Cal.event(Cal.user, "На проверку А"), "submit")
        Cal.act(Cal.user, Cal.event(Cal.user, "На проверку Б"), "submit")
        calendar()
        rule.tap("Очередь")
        rule.await("Модерация событий")
        rule.tap("На проверку А")
        rule.tap("Одобрить изменения")
        rule.await("Публикация одобрена")
        rule.onNodeWithText("Назад").performScrollTo().performClick()
        rule.tap("Очередь")
        rule.tap("На проверку Б")
        // The reason is typed before rejecting, and the decision text must then repeat it.
        rule.await("Причина отклонения").performScrollTo().performTextReplacement("Нет описания")
        rule.tap("Отклонить")
        rule.await("Решение модерации: Нет описания")
        // Reopening the calendar leaves moderation mode.
        rule.onNodeWithText("Назад").performScrollTo().performClick()
        // A notice intent reopens the calendar in its normal month view.
        intent("CALENDAR_NOTICES")
        rule.await("Календарь")
        rule.onNodeWithContentDescription("Следующий месяц").assertExists()
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun createsAnEventAndAStaleRevisionIsRefused() {
        calendar()
        rule.tap("Создать")
        rule.await("Новое событие")
        rule.onNodeWithText("Название *").performScrollTo().performTextReplacement("Пикник у воды")
        rule.tap("Без места")
        rule.tap("Точка на карте")
        rule.toggleBeside("Запись с подтверждением организатора")
        rule.onNodeWithText("Количество мест").performScrollTo().performTextReplacement("5")
        rule.tap("Сохранить")
        rule.await("Событие сохранено на сервере.")
        // A capacity of 5 with no participants shows as 0 of 5.
        rule.await("Участники: 0 из 5")
        rule.tap("Создать проект изменений")
        rule.await("Изменить событие")
        rule.onNodeWithText("Название *").performScrollTo().performTextReplacement("Пикник у реки")
        // Another phone changes the event meanwhile.
        val events = Cal.call(Cal.user, "calendar/events?from=2000-01-01T00:00:00Z&to=2100-01-01T00:00:00Z&scope=mine").getJSONArray("events")
        val id = (0 until events.length()).map { events.getJSONObject(it) }.last { it.getString("title") == "Пикник у воды" }.getString("id")
        // Closing the event on the server changes it while the draft still holds the old version,
        // so the next save must be refused.
        Cal.act(Cal.user, Cal.call(Cal.user, "calendar/events/$id").getJSONObject("event"), "close")
        rule.tap("Сохранить")
        rule.await("Данные изменились. Загрузите актуальную версию.")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun theInboxListsMoreMarksReadAndOpens() {
        val event = Cal.publish(Cal.user, Cal.event(Cal.user, "Встреча с заявками") { put("registration_enabled", true) })
        // The admin applies to the user's event, which gives the user a new notice.
        Cal.register(Cal.admin, event, "apply")
        calendar()
        rule.tap("Сообщения")
        rule.await("Сообщения календаря")
        rule.await("Новое · Новая заявка на участие")
        rule.tap("Ещё")
        rule.tap("Прочитано")
        // Marking it read removes the new-notice line.
        rule.waitUntil(10_000) { rows("Новое · Новая заявка на участие") == 0 }
        rule.onAllNodes(hasText("Открыть") and hasClickAction()).onLast().performScrollTo().performClick()
        rule.await("Встреча с заявками")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun theSwitchSchedulesThePollWhoseNoticeOpensTheCalendar() {
        // Granted first, so that switching notifications on can schedule the poll.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        calendar()
        rule.tap("Сообщения")
        rule.toggleBeside("Уведомления на этом телефоне")
        val job = context.getSystemService(JobScheduler::class.java).getPendingJob(6301)!!
        // 15 * 60_000 ms = 900,000 ms, which is a poll every 15 minutes.
        assertEquals(15 * 60_000L, job.intervalMillis)
        val event = Cal.publish(Cal.user, Cal.event(Cal.user, "Повод для уведомления") { put("registration_enabled", true) })
        Cal.register(Cal.admin, event, "apply")
        // The poll is run directly instead of through the job, and the admin's application must
        // yield exactly one notification, or single() fails.
        runBlocking { CalendarNotifications.poll(context) }
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals("CALENDAR_NOTICES" to MainActivity::class.java.name, open.action to open.component!!.className)
        // Tapped while the map is on screen, the calendar opened earlier comes back.
        rule.onNodeWithText("Карта").performClick()
        // The map tab replaces the calendar messages before the notice intent is delivered.
        rule.waitUntil(10_000) { rows("Сообщения календаря") == 0 }
        intent(open.action!!)
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Следующий месяц")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun aChangeOfAccountResetsTheCalendarAndCancelsTheOldUsersJob() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Cal.event(Cal.user, "Только моё")
        calendar()
        rule.tap("Сообщения")
        rule.toggleBeside("Уведомления на этом телефоне")
        rule.tap("Назад")
        rule.tap("Только моё")
        switchAccount("admin@map.example", "mapka-admin-2025")
        // Switching to another account must cancel the old user's poll job.
        assertEquals(null, context.getSystemService(JobScheduler::class.java).getPendingJob(6301))
        rule.onAllNodes(hasContentDescription("Назад")).onLast().performClick()
        calendar()
        assertTrue(rows("Только моё") == 0)
        // The switch shows the admin's setting; the user's own comes back, job and all, when he logs in again.
        rule.tap("Сообщения")
        // The admin's switch starts off; logging the user in again must bring back both his job
        // and his switch.
        rule.onNode(isToggleable()).assertIsOff()
        switchAccount("user@map.example", "mapka-user-2025")
        rule.awaitState("the poll scheduled again") { context.getSystemService(JobScheduler::class.java).getPendingJob(6301) != null }
        rule.onAllNodes(hasContentDescription("Назад")).onLast().performClick()
        calendar()
        rule.tap("Сообщения")
        rule.onNode(isToggleable()).assertIsOn()
    }
}
