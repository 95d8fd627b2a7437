/*
 * GeoViewModel holds the Compose state for a geo screen: feed lists, a selected feed and its
 * points, nearby objects, live markers and whatever is plotted on the map. Most loads go through
 * run, which allows one job at a time through busy and discards results and errors once bind has
 * raised epoch. Live markers use a separate job, gated by map visibility and the live toggle,
 * guarded by liveSequence and throttled to one request per 15 s from tickLivePeople. Remote plots
 * carry their own generation counter and a deadline, after which tickLivePeople clears them.
 * Nothing loads until bind has set the account.
 */
package online.elvotro.mapka.preview

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.cos
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class GeoViewModel : ViewModel() {
    internal lateinit var account: AccountViewModel
    /**
     * Raised only by bind; coroutines capture it and drop their results, errors and busy reset if
     * it has changed since they started.
     */
    internal var epoch = 0
    private var job: Job? = null
    private var liveJob: Job? = null
    /**
     * Raised by every live request and every path that stops live loading, so a superseded
     * coroutine sees a mismatch and writes nothing, not even liveMapBusy.
     */
    private var liveSequence = 0
    private var mapVisible = false
    /**
     * Elapsed-realtime at the start of the request that produced selected; plotSelected measures
     * the plot deadline from it.
     */
    private var selectedReadAt = 0L
    private var identity = ""
    private var nearbyOrigin: GeoFix? = null
    private var nearbyQuery: String? = null
    var section by mutableStateOf("position")
    var options by mutableStateOf<JSONObject?>(null)
        private set
    var people by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var feeds by mutableStateOf<List<JSONObject>>(emptyList())
        internal set
    var points by mutableStateOf<List<JSONObject>>(emptyList())
        internal set
    var personResult by mutableStateOf<JSONObject?>(null)
        private set
    var personForm by mutableStateOf("")
        private set
    var selected by mutableStateOf<JSONObject?>(null)
        internal set
    var nearby by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    internal var livePeople by mutableStateOf<List<GeoLiveMarker>>(emptyList())
        private set
    var showLivePeople by mutableStateOf(true)
        private set
    /**
     * Long.MIN_VALUE means no attempt is counted, so the next tick fetches at once; otherwise it
     * is the start time of the last live request.
     */
    private var liveAttempt = Long.MIN_VALUE
    var busy by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)
        internal set
    var liveMapMessage by mutableStateOf<String?>(null)
        private set
    var liveMapMore by mutableStateOf(false)
        private set
    var liveMapBusy by mutableStateOf(false)
        private set
    var next by mutableStateOf<String?>(null)
        private set
    var nearbyNext by mutableStateOf<String?>(null)
        private set
    var feedScope by mutableStateOf("available")
        private set
    var plotted by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var plotTitle by mutableStateOf("")
        private set
    var plotIsTrack by mutableStateOf(false)
        private set
    private var plotRemoteId: String? = null
    /**
     * Raised by every plot change so an in-flight refreshPlot can tell that the plot was replaced
     * and discard its response.
     */
    private var plotGeneration = 0
    /**
     * Long.MAX_VALUE means the plot never expires, which is the case for local plots and for no
     * plot.
     */
    private var plotDeadline = Long.MAX_VALUE

    /**
     * Hiding the map stops live loading and drops markers, and it also clears a remote plot. A
     * local plot has no remote id, so it survives.
     */
    fun liveVisibility(value: Boolean) {
        mapVisible = value
        if (!value) {
            // Bumped before the cancel so the cancelled coroutine's catch and finally leave
            // markers and liveMapBusy alone.
            liveSequence++
            liveJob?.cancel()
            liveMapBusy = false
            livePeople = emptyList()
            liveMapMore = false
            liveAttempt = Long.MIN_VALUE
            if (plotRemoteId != null) clearPlot()
        } else tickLivePeople()
    }

    /**
     * Unlike liveVisibility, this resets the throttle in both directions and also clears the live
     * message when turning off.
     */
    fun displayLivePeople(value: Boolean) {
        showLivePeople = value
        liveAttempt = Long.MIN_VALUE
        if (!value) {
            liveSequence++
            liveJob?.cancel()
            liveMapBusy = false
            livePeople = emptyList()
            liveMapMore = false
            liveMapMessage = null
        } else tickLivePeople()
    }

    /**
     * First prunes markers against the current time and expires an overdue remote plot, then
     * fetches only if every gate passes. Example: last attempt at 100000 ms, tick at 110000 waits
     * (10000 < 15000), tick at 115000 fetches.
     */
    fun tickLivePeople() {
        val now = SystemClock.elapsedRealtime()
        livePeople = currentGeoMarkers(livePeople, now)
        if (plotRemoteId != null && now >= plotDeadline) clearPlot()
        // The liveMapBusy check keeps a tick from cancelling and restarting a request that is
        // still running.
        if (!mapVisible || !showLivePeople || !::account.isInitialized || !account.verified || liveMapBusy) return
        if (liveAttempt != Long.MIN_VALUE && now - liveAttempt < 15_000) return
        refreshLivePeople()
    }

    /**
     * An explicit refresh skips the 15 s throttle and replaces any running live request.
     */
    fun refreshLivePeople() {
        if (!mapVisible || !showLivePeople) return
        if (!::account.isInitialized) return
        if (!account.verified) return
        liveJob?.cancel()
        val generation = epoch
        val request = ++liveSequence
        val requestedAt = SystemClock.elapsedRealtime()
        liveAttempt = requestedAt
        liveMapBusy = true
        liveJob = viewModelScope.launch {
            try {
                val all = mutableListOf<GeoLiveMarker>()
                var cursor: String? = null
                var pages = 0
                // Pages are followed up to 10; if a cursor is still left after that, liveMapMore
                // is set along with a notice.
                do {
                    val response = account.objectRequest(
                        "geo/feeds?scope=available&kind=live&ownership=others${cursor?.let { "&after=$it" }.orEmpty()}"
                    )
                    coroutineContext.ensureActive()
                    // Checked after each page, because the map may have been hidden, the toggle
                    // turned off or a newer request started while this one was waiting.
                    if (generation != epoch || request != liveSequence || !mapVisible || !showLivePeople) return@launch
                    val now = SystemClock.elapsedRealtime()
                    // Once the whole paging run reaches GEO_MAP_TTL since it started, the throw
                    // lands in the generic catch, which clears the markers rather than showing
                    // stale ones.
                    if (now - requestedAt >= GEO_MAP_TTL) throw IllegalStateException("Expired response")
                    response.getJSONArray("feeds").objects().forEach { feed ->
                        liveGeoMarker(feed, requestedAt, now)?.let(all::add)
                    }
                    // A blank cursor or the text "null" ends paging.
                    cursor = response.optString("next").takeIf(String::isNotBlank)?.takeIf { it != "null" }
                    pages++
                } while (cursor != null && pages < 10)
                livePeople = currentGeoMarkers(all, SystemClock.elapsedRealtime())
                liveMapMore = cursor != null
                liveMapMessage = if (cursor != null) "Показаны первые 1000 трансляций. Остальные доступны в списке передач." else null
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                if (generation == epoch && request == liveSequence) {
                    livePeople = emptyList()
                    liveMapMore = false
                    liveMapMessage = "Нет подтверждения доступа к трансляциям. Проверьте связь и обновите."
                }
            } finally {
                if (generation == epoch && request == liveSequence) liveMapBusy = false
            }
        }
    }

    /**
     * Switches to the feeds section, reloads the available scope and forces a live refresh.
     */
    fun showPeople() {
        section = "feeds"
        list("available")
        refreshLivePeople()
    }

    fun openLive(id: String) {
        section = "feeds"
        open(JSONObject().put("id", id))
    }

    /**
     * Route entries are removed together with the paging cursor, because a later page would mix
     * with the filtered list.
     */
    fun expireRouteResults() {
        if (nearby.any { it.optString("geometry_kind") == "route" }) {
            nearby = nearby.filterNot { it.optString("geometry_kind") == "route" }
            nearbyNext = null
            message = "Обновите поиск рядом, чтобы заново подтвердить доступ к маршрутам."
        }
    }

    /**
     * The account is always replaced, but the state is reset only when the key differs from the
     * last one. The reset raises epoch, cancels both jobs and returns everything to its defaults.
     */
    fun bind(value: AccountViewModel, key: String) {
        account = value
        if (identity == key) return
        identity = key
        epoch++
        job?.cancel()
        liveSequence++
        liveJob?.cancel()
        livePeople = emptyList()
        liveMapBusy = false
        liveMapMore = false
        liveMapMessage = null
        liveAttempt = Long.MIN_VALUE
        options = null
        people = emptyList()
        personResult = null
        personForm = ""
        feeds = emptyList()
        selected = null
        points = emptyList()
        nearby = emptyList()
        busy = false
        message = null
        next = null
        nearbyNext = null
        nearbyQuery = null
        nearbyOrigin = null
        section = "position"
        feedScope = "available"
        clearPlot()
        tickLivePeople()
    }

    /**
     * Silently does nothing while busy or before bind. AccountProblem messages are shown as they
     * are, and any other exception becomes a generic notice.
     */
    private fun run(block: suspend () -> Unit) {
        if (busy || !::account.isInitialized) return
        busy = true
        message = null
        val generation = epoch
        job = viewModelScope.launch {
            try {
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (generation == epoch) {
                    message = if (cause is AccountProblem) cause.message
                        else "Не удалось загрузить геоданные. Проверьте связь."
                    // For these statuses the feed data and plot are dropped so that content the
                    // user can no longer reach is not left on screen.
                    if (cause is AccountProblem && cause.status in listOf(401, 403, 404)) {
                        feeds = emptyList()
                        selected = null
                        points = emptyList()
                        clearPlot()
                    }
                }
            } finally {
                if (generation == epoch) busy = false
            }
        }
    }

    fun loadOptions() = run { options = account.objectRequest("access-options") }

    fun person(email: String, form: String) {
        // Checked here as well as in run so that a rejected call does not wipe personResult and
        // personForm.
        if (busy) return
        personResult = null
        personForm = form
        val generation = epoch
        run {
            try {
                val found = (
                    account.objectRequest(
                        "geo/recipients",
                        "POST",
                        JSONObject().put("email", email.trim())
                    )
                    ).getJSONObject("person")
                coroutineContext.ensureActive()
                if (generation != epoch) return@run
                // distinctBy keeps the first entry, so a person already in the list keeps their
                // earlier object and position.
                people = (people + found).distinctBy { it.getString("id") }
                personResult = found
                message = "Человек найден и выбран. Подтвердите передачу или сохраните аудиторию."
            } catch (cause: AccountProblem) {
                // A 404 becomes a plain message; any other status goes on to run's handler.
                if (generation != epoch || cause.status != 404) throw cause
                message = cause.message
            }
        }
    }

    /**
     * With more, the next page is appended; otherwise the list is cleared and replaced. If more is
     * set but next is null, the first page is requested again and merged.
     */
    fun list(value: String = feedScope, more: Boolean = false) {
        if (busy) return
        feedScope = value
        selected = null
        points = emptyList()
        if (!more) feeds = emptyList()
        run {
            val response = account.objectRequest(
                "geo/feeds?scope=$value${if (more && next != null) "&after=$next" else ""}"
            )
            val loaded = response.getJSONArray("feeds").objects()
            feeds = if (more) (feeds + loaded).distinctBy { it.getString("id") } else loaded
            next = response.optString("next").takeIf(String::isNotBlank)?.takeIf { it != "null" }
        }
    }

    fun open(f: JSONObject) {
        if (busy) return
        selected = null
        points = emptyList()
        run {
            // Taken before the request, so the plot deadline counts from when the request was
            // sent.
            val readAt = SystemClock.elapsedRealtime()
            val feed = account.objectRequest("geo/feeds/${f.getString("id")}")
                .getJSONObject("feed")
            selectedReadAt = readAt
            selected = feed
            if (feed.getString("kind") == "track") points = loadPoints(feed.getString("id"))
        }
    }

    /**
     * Stops when no cursor is left or once more than 10000 points have been gathered. The check
     * runs after each page, so the total can go past 10000 by one page. The result is sorted by
     * ascending time.
     */
    private suspend fun loadPoints(id: String): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        var cursor: String? = null
        do {
            val response = account.objectRequest(
                "geo/feeds/$id/points${cursor?.let { "?after=$it" }.orEmpty()}"
            )
            result += response.getJSONArray("points").objects()
            cursor = response.optString("next").takeIf(String::isNotBlank)?.takeIf { it != "null" }
        } while (cursor != null && result.size <= 10_000)
        return result.sortedBy { it.getLong("time") }
    }

    /**
     * Sends the feed's revision (0 if it has none). On success the lists and the plot are cleared
     * and the user is asked to refresh; failures go through run.
     */
    fun action(f: JSONObject, action: String, grants: JSONArray? = null) = run {
        account.objectRequest(
            "geo/feeds/${f.getString("id")}",
            "POST",
            JSONObject()
                .put("action", action)
                .put("expected_revision", f.optLong("revision"))
                .put("confirm", true)
                .put("text_version", 1)
                .also { if (grants != null) it.put("grants", grants) })
        selected = null
        feeds = emptyList()
        points = emptyList()
        clearPlot()
        message =
            if (action ==
                "access"
            ) {
                "Доступ сохранён. Обновите список."
            } else {
                "Действие выполнено. Обновите список."
            }
    }

    /**
     * A new search needs permission and a fresh fix. A search with more reuses the stored query
     * and origin, so distances stay measured from the first fix.
     */
    fun findNearby(more: Boolean = false) {
        val here = GeoRuntime.fix
        if (busy) return
        if (!GeoRuntime.allowed("nearby") || !GeoRuntime.permission() || here == null || !here.fresh()) {
            message = "Разрешите поиск рядом и получите свежую позицию."
            return
        }
        if (!more) {
            nearbyOrigin = here
            // Bounding box of about 0.0453 degrees around the fix, widened in longitude by latitude
            val longitudeDelta = 0.0453 / cos(Math.toRadians(here.latitude)).coerceAtLeast(0.1)
            // Longitude is clamped to ±180 and latitude to ±85. The box is not split across the
            // antimeridian.
            nearbyQuery =
                "objects?bbox=${(here.longitude - longitudeDelta).coerceAtLeast(-180.0)}," +
                    "${(here.latitude - 0.0453).coerceAtLeast(-85.0)}," +
                    "${(here.longitude + longitudeDelta).coerceAtMost(180.0)}," +
                    "${(here.latitude + 0.0453).coerceAtMost(85.0)}"
            nearby = emptyList()
            nearbyNext = null
        }
        val query = nearbyQuery ?: return
        val origin = nearbyOrigin ?: return
        run {
            val response = account.objectRequest(
                query + if (more && nearbyNext != null) "&after=$nearbyNext" else ""
            )
            val found = response.getJSONArray("objects").objects().map { value ->
                val point = value.getJSONObject("point")
                // Each object is copied through its text form before distance is added, so the
                // response's own objects stay untouched.
                JSONObject(value.toString()).put(
                    "distance",
                    GeoRuntime.distance(
                        origin.latitude,
                        origin.longitude,
                        point.getDouble("latitude"),
                        point.getDouble("longitude")
                    )
                )
            }.filter {
                it.getDouble(
                    "distance"
                ) <= 5_000.0
            }
            // Merged lists are deduplicated by id, keeping the first entry, and then ordered
            // nearest first.
            nearby = (if (more) nearby + found else found)
                .distinctBy { it.getString("id") }
                .sortedBy { it.getDouble("distance") }
            nearbyNext = response.optString("next").takeIf(String::isNotBlank)?.takeIf { it != "null" }
        }
    }

    /**
     * A local plot has no remote id and no deadline, so tickLivePeople never expires it and
     * refreshPlot ignores it.
     */
    fun plotLocal(title: String, ps: List<JSONObject>) {
        plotGeneration++
        plotDeadline = Long.MAX_VALUE
        plotRemoteId = null
        plotIsTrack = true
        plotted = ps
        plotTitle = title
    }

    /**
     * Live feeds stay valid for valid_for_ms, clamped to 0..GEO_MAP_TTL; other kinds get
     * GEO_MAP_TTL. Example: read at 50000 with valid_for_ms 20000 gives a deadline of 70000, so
     * plotting at 75000 clears the plot and shows a notice. A missing value gives 0, which means
     * the data has already expired.
     */
    fun plotSelected() {
        val feed = selected ?: return
        val validFor = if (feed.optString("kind") == "live") {
            feed.optLong("valid_for_ms", 0).coerceIn(0, GEO_MAP_TTL)
        } else GEO_MAP_TTL
        plotGeneration++
        plotDeadline = selectedReadAt + validFor
        if (SystemClock.elapsedRealtime() >= plotDeadline) {
            clearPlot()
            message = "Данные устарели. Откройте передачу заново."
            return
        }
        plotRemoteId = feed.getString("id")
        plotIsTrack = feed.getString("kind") == "track"
        plotTitle = feed.getString("title")
        // Track plots use the points that are currently loaded; other kinds plot the single point,
        // if there is one.
        plotted = if (feed.getString("kind") == "track") points else listOfNotNull(feed.optJSONObject("point"))
    }

    /**
     * Raising plotGeneration here makes any refreshPlot still in flight discard its result.
     */
    fun clearPlot() {
        plotGeneration++
        plotDeadline = Long.MAX_VALUE
        plotRemoteId = null
        plotIsTrack = false
        plotted = emptyList()
        plotTitle = ""
    }

    /**
     * Re-fetches the remote plot, and the new deadline counts from this request's start time.
     */
    fun refreshPlot() {
        val id = plotRemoteId
        if (id == null || busy) return
        val generation = plotGeneration
        run {
            try {
                val requestedAt = SystemClock.elapsedRealtime()
                val feed = account.objectRequest("geo/feeds/$id").getJSONObject("feed")
                val loaded = if (feed.getString("kind") == "track") loadPoints(id) else listOfNotNull(feed.optJSONObject("point"))
                val until = requestedAt + if (feed.optString("kind") == "live") {
                    feed.optLong("valid_for_ms", 0).coerceIn(0, GEO_MAP_TTL)
                } else GEO_MAP_TTL
                // After the awaits, the result is dropped if the plot was cleared or replaced in
                // the meantime.
                if (generation != plotGeneration || id != plotRemoteId) return@run
                if (SystemClock.elapsedRealtime() >= until) clearPlot() else {
                    plotDeadline = until
                    plotted = loaded
                    plotTitle = feed.getString("title")
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // The plot is cleared only if it is still the same one. The rethrow lets run show
                // the failure message.
                if (generation == plotGeneration) clearPlot()
                throw cause
            }
        }
    }
}
