/*
 * Holds the state of a reachability search: the origin, travel mode, time limit, routing options
 * and the paged list of objects reachable from that origin. Every input change goes through
 * invalidate, which bumps epoch and cancels the running job. The coroutines started by search and
 * verify capture epoch as a ticket and drop their results once it no longer matches. search posts
 * to "routing/reachable", adding a cursor for further pages. verify re-checks a held page against
 * "routing/reachable/status" with the page token when the screen becomes visible again and before
 * handoff.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ReachabilityViewModel: ViewModel() {
    /**
     * search, verify and handoff check isInitialized, so they do nothing until bind has run.
     */
    private lateinit var account: AccountViewModel
    private var identity = "unbound"
    // Bumped on every reset so that results of outdated requests are dropped.
    private var epoch = 0
    /**
     * Set only through visibility. While it is false, requests are not started and arriving
     * results are discarded.
     */
    private var visible = false
    private var job: Job? = null

    var active by mutableStateOf(false)
        private set
    var expanded by mutableStateOf(true)
    var picking by mutableStateOf(false)
        private set
    var origin by mutableStateOf<RoutePoint?>(null)
        private set
    var mode by mutableStateOf("pedestrian")
        private set
    var minutes by mutableIntStateOf(15)
        private set
    var bicycle by mutableStateOf(BicyclePreferences())
        private set
    var tolls by mutableStateOf(false)
        private set
    var ferries by mutableStateOf(false)
        private set
    var page by mutableStateOf<ReachabilityPage?>(null)
        private set
    var rows by mutableStateOf<List<ReachableObject>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    var checking by mutableStateOf(false)
        private set
    var suspended by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * The page stays hidden while a request or check runs, or while it is suspended after the
     * screen was hidden.
     */
    val shown get() = if (!busy && !checking && !suspended && visible) page else null
    val shownRows get() = if (shown != null) rows else emptyList()

    /**
     * The account is always replaced. The search state is reset only when the key differs from the
     * previous one, so binding with the same key keeps the current results.
     */
    fun bind(value: AccountViewModel, key: String) {
        account = value
        if (key == identity) return
        close()
        identity = key
    }

    /**
     * Clears results and the pending request but keeps the origin, mode, minutes and options.
     */
    private fun invalidate() {
        epoch++
        job?.cancel()
        job = null
        page = null
        rows = emptyList()
        busy = false
        checking = false
        suspended = false
        message = null
    }

    fun close() {
        invalidate()
        origin = null
        picking = false
        active = false
    }

    fun open() {
        active = true
        expanded = true
    }

    fun choose() {
        invalidate()
        picking = true
        open()
        GeoRuntime.changeFollow(false)
    }

    fun cancelPick() {
        picking = false
    }

    fun picked(lat: Double, lon: Double) {
        // Map taps count only after choose has started picking.
        if (!picking) return
        invalidate()
        origin = RoutePoint(lat, lon, "Точка на карте")
        picking = false
        expanded = true
    }

    fun fromObject(point: RoutePoint) {
        // Closing first drops the previous origin, results and any pending request before the
        // object becomes the new origin.
        close()
        origin = point.copy(label = "Объект на карте")
        open()
    }

    fun mode(value: String) {
        // Unknown or unchanged values return before invalidate, so selecting the current mode
        // again keeps the results.
        if (value !in listOf("pedestrian", "auto", "bicycle") || value == mode) return
        invalidate()
        mode = value
    }

    fun minutes(value: Int) {
        if (value !in listOf(5, 15, 30, 60) || value == minutes) return
        invalidate()
        minutes = value
    }

    /**
     * Unlike mode and minutes, this always invalidates, even when no value changes.
     */
    fun options(tolls: Boolean = this.tolls, ferries: Boolean = this.ferries, bicycle: BicyclePreferences = this.bicycle) {
        invalidate()
        this.tolls = tolls
        this.ferries = ferries
        this.bicycle = bicycle
    }

    private fun query(): JSONObject {
        val source = requireNotNull(origin)
        return JSONObject()
            .put("origin", source.json())
            .put("mode", mode)
            .put("minutes", minutes)
            .put("options", routingOptions(mode, tolls, ferries, bicycle))
    }

    fun cancel() {
        invalidate()
        message = "Поиск остановлен."
    }

    fun search(more: Boolean = false) {
        if (origin == null || busy || checking || !visible || !::account.isInitialized) return
        // A first page starts from an empty list. A "more" request keeps the loaded rows and sends
        // the next cursor of the current page, and it stops when there is none.
        val loaded = if (more) rows else emptyList()
        val cursor = if (more) page?.next else null
        if (more && (page == null || cursor == null)) return
        val data = query()
        if (cursor != null) data.put("cursor", cursor)
        // Bumping epoch makes any earlier search or verify coroutine discard its result.
        epoch++
        job?.cancel()
        val ticket = epoch
        busy = true
        message = null
        picking = false
        if (!more) {
            page = null
            rows = emptyList()
        }
        job = viewModelScope.launch {
            try {
                val value = account.routeRequest(data, "routing/reachable")
                ensureActive()
                val step = withContext(Dispatchers.Default) { ReachabilityPage.parse(value, mode, minutes) }
                // Drops the result if another search or a reset happened meanwhile, or if the
                // screen was hidden.
                if (ticket != epoch || !visible) return@launch
                rows = mergeReachable(loaded, step.rows)
                page = step
                suspended = false
                // Keeps the label and other fields of the origin but takes the coordinates
                // returned by the server.
                origin = origin?.copy(latitude = step.origin.first, longitude = step.origin.second)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == epoch) failure(error)
            } finally {
                if (ticket == epoch) busy = false
            }
        }
    }

    private fun failure(error: Exception) {
        page = null
        rows = emptyList()
        suspended = false
        // An origin taken from a map object is dropped on failure, while a tapped point is kept.
        if (origin?.objectId != null) origin = null
        message = if (error is AccountProblem) error.message else "Не удалось подтвердить результат. Проверьте связь и повторите поиск."
    }

    fun visibility(value: Boolean) {
        visible = value
        // Hiding discards in-flight work. A held page is marked suspended so it stays hidden until
        // verify confirms it.
        if (!value) {
            epoch++
            job?.cancel()
            busy = false
            checking = false
            suspended = page != null
            return
        }
        verify()
    }

    fun verify(ready: (() -> Unit)? = null) {
        // There is nothing to confirm without a page.
        val value = page ?: return
        val token = value.token
        if (!visible || busy || checking || !::account.isInitialized) return
        val data = query().put("check_token", token)
        // verify does not bump epoch, so any later reset or search makes its result stale.
        val ticket = epoch
        checking = true
        job = viewModelScope.launch {
            try {
                account.routeRequest(data, "routing/reachable/status")
                ensureActive()
                if (ticket != epoch || !visible) return@launch
                suspended = false
                checking = false
                // Runs only after the server accepted the token under the same epoch while the
                // screen was visible.
                ready?.invoke()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == epoch) failure(error)
            } finally {
                if (ticket == epoch) checking = false
            }
        }
    }

    fun handoff(row: ReachableObject, ready: (RoutePoint, RoutePoint, String, JSONObject) -> Unit) {
        if (shown == null) return
        val all = rows
        if (all.isEmpty()) return
        // The row must still be in the current list, matched by objectId.
        if (all.none { it.point.objectId == row.point.objectId }) return
        verify {
            val start = origin ?: return@verify
            // The row is looked up again after verification because the rows may have changed
            // meanwhile.
            val end = rows.firstOrNull { it.point.objectId == row.point.objectId } ?: return@verify
            val travel = mode
            val config = routingOptions(travel, tolls, ferries, bicycle)
            // start, end, mode and options are captured before close clears the search and hands
            // them on.
            close()
            ready(start, end.point, travel, config)
        }
    }
}
