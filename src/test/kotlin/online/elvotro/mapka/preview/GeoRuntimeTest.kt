/*
 * Runs GeoRuntime, a process-wide object, against Robolectric's location service and main looper.
 * GeoPhone resets it with forget, grants location permissions, then initialises, shows and binds
 * it. It sets the requested flags and feeds gps fixes while moving the looper's clock forward.
 * GeoRuntimeTest uses these helpers to check which fixes replace GeoRuntime.fix, which zone events
 * a run of fixes yields, and how a recorded track is uploaded in batches. Each test calls start
 * first, so no job, store, setting or saved login from an earlier test is still in place.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kotlinx.coroutines.Job
import online.elvotro.mapka.standin.Geo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's side of the geo tests: a fresh GeoRuntime on this test's application, and fixes as the location service gives them. */
internal object GeoPhone {
    /**
     * A getter rather than a stored value, because each test has its own application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * GeoRuntime is a process singleton while each test brings a new application, so it forgets the previous one,
     * its settings and the saved login (preferences outlive a test here), and a request the previous test left
     * suspended for ever.
     */
    fun forget() {
        // Opens private fields of GeoRuntime by name; renaming any of them breaks forget at run
        // time, not at compile time.
        fun field(name: String) = GeoRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field("ticker").get(GeoRuntime) as Job?)?.cancel()
        if (GeoRuntime.ready()) GeoRuntime.store.close()
        field("app").set(GeoRuntime, null)
        (field("settingsSnapshots").get(GeoRuntime) as MutableMap<*, *>).clear()
        listOf("watching", "serviceStarting", "bgFailed").forEach { field(it).set(GeoRuntime, false) }
        GeoRuntime.serviceRunning = false
        GeoRuntime.accountKey = ""
        GeoRuntime.busy = false
        if (GeoRuntime.network.isLocked) GeoRuntime.network.unlock()
        // commit writes the clearing synchronously, before the next initialize can read the
        // preferences.
        app.getSharedPreferences("geo-controls-v1", 0).edit().clear().commit()
        AccountStore(app).clear()
    }

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    /** GeoRuntime started on this application with the location permissions, on screen, bound as the app binds it. */
    fun start(account: AccountViewModel = AccountViewModel(app), vararg flags: String) {
        forget()
        grant()
        GeoRuntime.initialize(app)
        GeoRuntime.visible(true)
        // Binds under the signed-in profile's id, or under guest when there is none.
        GeoRuntime.bind(account, account.profile?.id ?: "guest")
        val ready = { GeoRuntime.settingsReady && !GeoRuntime.busy && !GeoRuntime.pendingControl }
        // Each flag waits for the previous change to be saved and sent, and the final wait covers
        // the last flag, so start returns with all flags applied.
        for (flag in flags) { until("settings saved and sent", ready); GeoRuntime.setFlag(flag, true) }
        until("settings saved and sent", ready)
    }

    fun signIn(email: String = "user@map.example", password: String = "mapka-user-2025") = AccountViewModel(app).also { account ->
        until("stored login read") { !account.busy }
        account.login(email, password)
        // A message without verification counts as a refused login and fails at once with that
        // message, instead of waiting out the timeout.
        until("signed in") { check(account.message == null || account.verified) { account.message!! }; account.verified }
    }

    /** A fix measured [age] ms ago, delivered by the gps provider 5 s (its update interval) after the previous one. */
    fun fix(latitude: Double, longitude: Double, time: Long, accuracy: Float? = 8f, age: Long = 0, speed: Float? = null) {
        // Advancing the clock first means n calls span 5n seconds of looper time; the 250 fixes of
        // the upload test span 1250 s.
        idle(5_000)
        val location = Location("gps").apply {
            this.latitude = latitude; this.longitude = longitude; this.time = time
            accuracy?.let { this.accuracy = it }
            // Bearing is set only together with speed.
            speed?.let { this.speed = it; bearing = 90f }
            // Places the fix age ms before now on the realtime clock: 121_000 makes it just over
            // two minutes old, and -1_000 one second in the future.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - age * 1_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Runs the callbacks that the simulated fix queued.
        idle()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun until(what: String, condition: () -> Boolean) {
        // A wall-clock limit of 15 s, separate from the looper time that idle moves.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what: ${GeoRuntime.status} / ${GeoRuntime.message} / busy ${GeoRuntime.busy}, signed in ${GeoRuntime.signedIn}" }
            // The short sleep lets work on other threads progress between looks.
            idle(); Thread.sleep(10)
        }
    }
}

/** GeoRuntime's rules on fixes the test supplies: filtering, zones, upload batches. */
@RunWith(RobolectricTestRunner::class)
class GeoRuntimeTest {
    init { StandIn.begin() }

    /**
     * Taken once per test instance, so all fix times in a test are relative to one instant.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun staleFutureInaccurateAndBackwardFixesAreDropped() {
        GeoPhone.start(flags = arrayOf("own"))
        GeoPhone.fix(59.0, 30.0, now)
        val first = GeoRuntime.fix!!
        GeoPhone.idle(130_000)
        // Four rejected fixes: one 121 s old, one 1 s in the future, one without accuracy, and one
        // timed before the first fix.
        GeoPhone.fix(59.1, 30.0, now + 1_000, age = 121_000)
        GeoPhone.fix(59.1, 30.0, now + 1_000, age = -1_000)
        GeoPhone.fix(59.1, 30.0, now + 1_000, accuracy = null)
        GeoPhone.fix(59.1, 30.0, now - 1_000)
        // assertSame shows that none of the four replaced the first fix object.
        assertSame(first, GeoRuntime.fix)
        GeoPhone.fix(59.1, 30.0, now + 1_000, speed = 0.5f)
        // At 0.5 m/s the bearing is dropped, while at 2 m/s below it is kept.
        assertEquals(59.1 to null, GeoRuntime.fix!!.let { it.latitude to it.bearing })
        GeoPhone.fix(59.2, 30.0, now + 2_000, speed = 2f)
        assertEquals(90.0, GeoRuntime.fix!!.bearing)
    }

    @Test
    fun zoneEventsNeedAKnownStateAndDwellFiresOncePerStay() {
        GeoPhone.start(flags = arrayOf("zones"))
        GeoRuntime.saveZone("Дом", 59.0, 30.0, 200.0, 5)
        GeoRuntime.startZones()
        val minute = 60_000L
        // The first fix, about 1.1 km north (0.01° of latitude), gives a known outside state.
        GeoPhone.fix(59.01, 30.0, now)
        // 0.00135° is about 150 m from the centre; with 60 m accuracy the fix may lie on either
        // side of the 200 m edge.
        GeoPhone.fix(59.00135, 30.0, now + minute, accuracy = 60f)
        // Entry at +2 min plus the zone's 5 matches the dwell time asserted at +7 min; the fix at
        // +9 min adds no second dwell.
        GeoPhone.fix(59.0, 30.0, now + 2 * minute)
        GeoPhone.fix(59.0, 30.0, now + 4 * minute)
        GeoPhone.fix(59.0, 30.0, now + 7 * minute)
        GeoPhone.fix(59.0, 30.0, now + 9 * minute)
        // Leaves the zone at +10 min, which gives the exit event.
        GeoPhone.fix(59.01, 30.0, now + 10 * minute)
        GeoPhone.fix(59.0, 30.0, now + 14 * minute)
        assertEquals(listOf("Вход в зону", "Пребывание в зоне", "Выход из зоны"), GeoRuntime.events.map { it.getString("kind") })
        assertEquals(now + 7 * minute, GeoRuntime.events[1].getLong("time"))
    }

    @Test
    fun aRecordedTrackUploadsInBatchesOf100() {
        GeoPhone.start(GeoPhone.signIn(), "record", "upload")
        GeoRuntime.startTrack("Набережная")
        // 250 fixes about 11 m apart in latitude and 10 s apart in fix time.
        repeat(250) { GeoPhone.fix(59.9 + it * 1e-4, 30.3, now + it * 10_000L) }
        GeoRuntime.stopTrack()
        GeoRuntime.queueUpload(GeoRuntime.tracks.single())
        val id = GeoRuntime.upload!!.getString("id")
        // After each batch of 100 the status shows the running count; substringBefore drops the
        // text after the first full stop.
        for (sent in listOf(100, 200)) {
            GeoPhone.until("batch up to $sent") { !GeoRuntime.busy }
            assertEquals("Загрузка записи: $sent / 250", GeoRuntime.uploadStatus()!!.substringBefore("."))
            // Gives the next batch a second of looper time before waiting again.
            GeoPhone.idle(1_000)
        }
        GeoPhone.until("upload done") { GeoRuntime.upload == null }
        assertEquals("Запись сохранена на сервере лично для вас на 30 дней. Доступ открывается отдельно.", GeoRuntime.message)
        // All 250 points reached the feed under the upload's id.
        assertEquals(250, Geo.feeds.getValue(id).points.size)
    }
}
