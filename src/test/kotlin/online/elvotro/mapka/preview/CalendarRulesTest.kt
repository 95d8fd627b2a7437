/*
 * Checks the calendar's rules under Robolectric. It covers how calendarTime labels timed and
 * all-day values and how onCalendarDay puts them on the phone's days across zones and DST changes.
 * It also checks that calendarStatus and calendarNotice give distinct labels with a shared
 * fallback, and how the event editor validates input and saves an all-day event. Last, it checks
 * that CalendarNotifications.poll posts once per new notice and moves its stored cursor.
 * SavedLogin runs before the activity starts, so a @SignedIn test begins with a saved login, and
 * server data is arranged and read back through Cal.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the calendar jobs rest on: dates across zones and DST, labels, the editor's checks, the notice poll. */
@RunWith(RobolectricTestRunner::class)
class CalendarRulesTest {
    /**
     * Order 0 makes SavedLogin's starting step run before the order 1 rule launches MainActivity,
     * so the app finds the saved login, or none, when it starts.
     */
    @get:Rule(order = 0)
    val login = SavedLogin()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Builds the JSON shape that calendarTime and onCalendarDay read. For timed values start and
     * end are instants; for all-day values they are plain dates.
     */
    private fun times(allDay: Boolean, start: String, end: String, zone: String) =
        JSONObject().put("all_day", allDay).put("start", start).put("end", end).put("timezone", zone)

    /**
     * Swaps the JVM default zone only for the block's run, because onCalendarDay's answer depends
     * on the phone's zone. The finally block restores the saved zone even when an assert throws,
     * so later tests keep their zone.
     */
    private fun <T> inZone(zone: String, block: () -> T): T {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try { return block() } finally { TimeZone.setDefault(saved) }
    }

    @Test
    fun timedEventsShowInTheirZoneAndSitOnThePhonesDays() {
        // 01:30 EST to 03:30 EDT: one hour across the spring jump in New York.
        val jump = times(false, "2025-03-09T06:30:00Z", "2025-03-09T07:30:00Z", "America/New_York")
        // The label shows start and end as dd.MM.yyyy HH:mm in the event's own zone, not the
        // phone's, followed by that zone's ID.
        assertEquals("09.03.2025 01:30 — 09.03.2025 03:30 · America/New_York", calendarTime(jump))
        // 23:00 to midnight in Tokyo: on the 9th only, the end is exclusive; in Los Angeles it is the 9th's morning.
        val night = times(false, "2025-03-09T14:00:00Z", "2025-03-09T15:00:00Z", "Europe/Moscow")
        inZone("Asia/Tokyo") {
            assertTrue(night.onCalendarDay(LocalDate.of(2025, 3, 9)))
            assertFalse(night.onCalendarDay(LocalDate.of(2025, 3, 10)))
        }
        inZone("America/Los_Angeles") { assertTrue(night.onCalendarDay(LocalDate.of(2025, 3, 9))) }
        // Across midnight in the phone's zone it shows on both days.
        inZone("Australia/Darwin") {
            // Darwin is UTC+9:30, so the event runs 23:30 on the 9th to 00:30 on the 10th and
            // touches both days.
            assertTrue(night.onCalendarDay(LocalDate.of(2025, 3, 9)) && night.onCalendarDay(LocalDate.of(2025, 3, 10)))
        }
    }

    @Test
    fun allDayDatesAreTheSameInEveryZoneWithAnExclusiveEnd() {
        // Berlin leaves DST on 26 October; all-day dates are plain dates and do not move.
        val days = times(true, "2025-10-25", "2025-10-27", "Europe/Berlin")
        // The stored end 2025-10-27 is exclusive, so the label shows the last day, 2025-10-26.
        assertEquals("2025-10-25 — 2025-10-26 · весь день · Europe/Berlin", calendarTime(days))
        for (zone in listOf("Pacific/Auckland", "America/Anchorage")) inZone(zone) {
            // Auckland and Anchorage lie about a day apart, yet 24 to 27 October give the same
            // pattern: only the 25th and 26th, and the 27th is left out as the exclusive end.
            assertEquals(listOf(false, true, true, false), (24..27).map { days.onCalendarDay(LocalDate.of(2025, 10, it)) })
        }
        // An all-day value written as a date-time is unreadable: no time and on no day.
        val stamped = times(true, "2025-10-25T00:00+02:00", "2025-10-27T00:00+01:00", "Europe/Berlin")
        assertEquals("Время недоступно", calendarTime(stamped))
        assertFalse(stamped.onCalendarDay(LocalDate.of(2025, 10, 25)))
    }

    @Test
    fun everyStatusAndNoticeKindHasItsOwnLabelAndUnknownOnesFallBack() {
        val statuses = listOf("pending", "waiting", "confirmed", "reconfirm", "cancelled", "rejected", "expired")
        // Adding the empty status gives eight inputs; a set of eight labels means the seven known
        // statuses and the fallback all differ.
        assertEquals(statuses.size + 1, (statuses + "").map(::calendarStatus).toSet().size)
        assertEquals(calendarStatus(""), calendarStatus("new-status"))
        val kinds = listOf("application", "published", "reminder", "consent_due", "moved", "event_cancelled", "cancelled",
            "confirmed", "expired", "rejected")
        assertEquals(kinds.size, kinds.map(::calendarNotice).toSet().size)
        // Unknown kinds share the label of "unavailable", and the next line checks that this
        // fallback matches no known kind's label.
        assertEquals(calendarNotice("unavailable"), calendarNotice("new-kind"))
        assertFalse(calendarNotice("unavailable") in kinds.map(::calendarNotice))
    }

    /** Opens the editor for a new event from the calendar tab. */
    private fun editor() {
        // openCalendar waits for the map and the saved-login check before it taps the calendar
        // tab.
        rule.openCalendar { rule.activity }
        rule.tap("Создать")
        rule.await("Новое событие")
    }

    /**
     * Scrolls the field into view first, then replaces its whole text rather than appending to it.
     */
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun theEditorRejectsAMissingTitleABadZoneAndATimeInADstGap() {
        editor()
        val save = rule.onNodeWithText("Сохранить")
        // Saving with an empty title must leave the editor open; the check two lines down looks
        // for its heading.
        save.performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Новое событие").assertExists()
        field("Название *", "Проверка правил")
        field("Часовой пояс", "Europe/Nowhere")
        save.performScrollTo().performClick()
        rule.await("Проверьте числа, даты и часовой пояс.")
        // Start 02:30 on 9 March 2025 does not exist in New York.
        field("Часовой пояс", "America/New_York")
        // Index 0 is the first date button (start); month is 1-based here, and pickDate converts
        // it for the platform dialog.
        rule.pickDate(0, 2025, 3, 9)
        // 02:30 falls inside the 02:00–03:00 hour that New York skips on that day.
        rule.pickTime(0, 2, 30)
        save.performScrollTo().performClick()
        rule.await("Время попало в переход часового пояса. Выберите другое время.")
        rule.onNodeWithText("Новое событие").assertExists()
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun anAllDayEventIsSavedAsPlainDatesWithTheDayAfterAsItsEnd() {
        editor()
        field("Название *", "Праздник")
        // toggleBeside clicks the toggle whose bounds overlap the label's row.
        rule.toggleBeside("Весь день")
        rule.pickDate(0, 2025, 10, 25)
        // The end is picked as the last day, 26 October, and the check below expects the server to
        // store the exclusive 27 October.
        rule.pickDate(1, 2025, 10, 26)
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        rule.await("Событие сохранено на сервере.")
        val mine = Cal.call(Cal.user, "calendar/events?from=2025-10-01T00:00:00Z&to=2025-11-01T00:00:00Z&scope=mine").getJSONArray("events")
        // Takes the last event with this title, because the server may already hold same-titled
        // events from earlier runs.
        val saved = (0 until mine.length()).map { mine.getJSONObject(it) }.last { it.getString("title") == "Праздник" }
        assertEquals(listOf(true, "2025-10-25", "2025-10-27"), listOf(saved.getBoolean("all_day"), saved.getString("start"), saved.getString("end")))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun thePollPostsOnceForNewNoticesAndMovesItsCursorToTheLast() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Reads the login that SavedLogin stored, for the token and the user whose ID keys the
        // poll cursor.
        val saved = AccountStore(context).read()!!
        val (token, user) = saved.getString("token") to saved.getJSONObject("user")
        // Grants the notification permission and turns polling on, so the posts below can be
        // counted.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CalendarNotifications.enable(context, true)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Everything already there is read first: only what comes later counts.
        Cal.call(token, "calendar/notices", "POST", JSONObject().put("through", Long.MAX_VALUE))
        // After everything is marked read, the first poll must post nothing.
        runBlocking { CalendarNotifications.poll(context) }
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // The cursor sits in the calendar-notifications-v1 preferences under after-<user id>, read
        // with a default of 0.
        val cursor = context.getSharedPreferences("calendar-notifications-v1", Context.MODE_PRIVATE).getLong("after-${user.getString("id")}", 0)
        // The organizer gets an application notice when someone applies.
        val event = Cal.publish(token, Cal.event(token, "Опрос уведомлений") { put("registration_enabled", true) })
        Cal.call(Cal.admin, "calendar/events/${event.getString("id")}/registrations", "POST",
            JSONObject().put("action", "apply").put("terms_version", event.getInt("terms_version")))
        runBlocking { CalendarNotifications.poll(context) }
        assertEquals(1, shadowOf(manager).allNotifications.size)
        val notices = Cal.call(token, "calendar/notices?after=$cursor").getJSONArray("notices")
        // The last notice after the old cursor must now be the stored cursor, and it must differ
        // from the old one.
        val last = notices.getJSONObject(notices.length() - 1).getLong("id")
        assertEquals(last, context.getSharedPreferences("calendar-notifications-v1", Context.MODE_PRIVATE).getLong("after-${user.getString("id")}", 0))
        assertNotEquals(cursor, last)
        // Nothing new: no second notification.
        manager.cancelAll()
        runBlocking { CalendarNotifications.poll(context) }
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
