/*
 * Holds the screen state for browsing, filtering, opening, creating, editing, sharing and deleting
 * map objects, and exposes it as Compose state. Every server call goes through the bound
 * AccountViewModel inside viewModelScope. Calling bind with a new key bumps a generation counter
 * and wipes all state; each coroutine captures that counter, so results that arrive after a rebind
 * are dropped. List loads go through refresh, which filters, scope changes and the periodic tick
 * all trigger. Single-object actions share the busy flag through operation, so only one runs at a
 * time.
 */
package online.elvotro.mapka.preview

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class ObjectsViewModel : ViewModel() {
    internal var window: ObjectWindow? = null
    var rows by mutableStateOf<List<ObjectMarker>>(emptyList())
        internal set
    var next by mutableStateOf<String?>(null)
        internal set
    internal var bounds: ObjectBounds? = null
    /**
     * identity starts as "unbound", so the first bind with any other key runs the full reset.
     * generation counts rebinds and is the epoch that coroutines compare against before writing
     * state.
     */
    private var identity = "unbound"; internal var generation = 0
    var draftPoint by mutableStateOf<Pair<Double, Double>?>(null)
        internal set
    var draftId by mutableStateOf("")
        private set
    var draftLocationNotice by mutableStateOf<String?>(null)
        private set
    var draftLocationNeedsConfirmation by mutableStateOf(false)
        private set
    var scope by mutableStateOf("map")
        private set
    private var selectedGroup: String? = null
    private var selectedCollection: String? = null
    private var detailCollection: String? = null
    var collectionName by mutableStateOf("")
        internal set
    var categories by mutableStateOf<List<ObjectCategory>>(emptyList())
        private set
    var types by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var catalogBusy by mutableStateOf(false)
        private set
    var ownership by mutableStateOf("all")
        private set
    var categoryFilter by mutableStateOf<Set<String>>(emptySet())
        private set
    var message by mutableStateOf<String?>(null)
        internal set
    var panel by mutableStateOf<String?>(null)
        internal set
    var detail by mutableStateOf<JSONObject?>(null)
        internal set
    var access by mutableStateOf<JSONObject?>(null)
        internal set
    var personResult by mutableStateOf<JSONObject?>(null)
        private set
    var accessOptions by mutableStateOf<JSONObject?>(null)
        private set
    var conflict by mutableStateOf(false)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var listBusy by mutableStateOf(false)
        internal set
    var listMessage by mutableStateOf<String?>(null)
        internal set
    var catalogError by mutableStateOf<String?>(null)
        private set

    /**
     * Set only by bind. loadCategories, tick, refresh, beginCreate, revalidateRoutes and resume
     * test isInitialized before using it.
     */
    internal lateinit var account: AccountViewModel
    val photoAccount: AccountViewModel
        get() = account
    private var catalogJob: Job? = null
    private var listJob: Job? = null
    internal var visible = true
    /**
     * Long.MIN_VALUE marks that no list request has been made yet. tick tests for it before
     * subtracting, because current - Long.MIN_VALUE would overflow.
     */
    private var lastAttempt = Long.MIN_VALUE
    private var actionJob: Job? = null
    private var detailJob: Job? = null
    private var privacyJob: Job? = null
    /**
     * Each list request takes the next number and passes it to the loading coroutine. pause bumps
     * it too, so no request already in flight holds the current number.
     */
    internal var listSequence = 0

    /**
     * While an object opened from a collection is shown, requests go under that collection. For
     * example, detailCollection "c1" with id "o7" gives "collections/c1/objects/o7"; without a
     * collection the same id gives "objects/o7".
     */
    internal fun objectPath(id: String): String =
        detailCollection?.let { "collections/$it/objects/$id" } ?: "objects/$id"

    val routingCollection: String? get() = detailCollection
    val filtersActive get() = ownership != "all" || categoryFilter.isNotEmpty()
    /**
     * For example, ownership "mine" with two selected categories gives "Мои · категории: 2".
     */
    val filterLabel get() = (when (ownership) {
        "mine" -> "Мои"
        "others" -> "Чужие"
        else -> "Все"
    }) + if (categoryFilter.isEmpty()) " · все категории" else " · категории: ${categoryFilter.size}"

    /**
     * Replaces any running catalog load. Categories are written only if the generation is
     * unchanged, and ensureActive after the request stops a job that was cancelled mid-parse from
     * overwriting newer results.
     */
    fun loadCategories() {
        if (!::account.isInitialized) return
        catalogJob?.cancel()
        val epoch = generation
        catalogBusy = true; catalogError = null
        catalogJob = viewModelScope.launch {
            try {
                val response = account.objectRequest("object-categories")
                val loaded = response.getJSONArray("categories").objects()
                    .mapNotNull { ObjectCategory.parse(it) }
                ensureActive()
                if (epoch == generation) categories = loaded
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (epoch == generation) catalogError =
                    "Не удалось обновить категории. Проверьте соединение и повторите."
            } finally {
                // After a rebind, `bind` has already reset `catalogBusy`, and a job cancelled by a
                // newer load leaves it to that load. A stale job must not touch it.
                if (epoch == generation && isActive) catalogBusy = false
            }
        }
    }
    fun showFilters() {
        if (busy) return; panel = "filters"; message = null; loadCategories()
    }
    fun filterOwnership(value: String) {
        // Unknown values and the value already set are ignored, so no reload happens for them.
        if (value !in listOf("all", "mine", "others") || value == ownership) return
        ownership = value; refresh()
    }
    fun filterCategory(value: String) {
        // Toggles membership. Removing is always allowed, but adding is refused once 100
        // categories are selected; a refused add sets catalogError and returns without reloading.
        if (value in categoryFilter) categoryFilter -= value else {
            if (categoryFilter.size >= 100) {
                catalogError = "Можно выбрать не более 100 категорий."
                return
            }
            categoryFilter += value
        }
        refresh()
    }
    fun resetFilters() { ownership = "all"; categoryFilter = emptySet(); refresh() }

    internal fun errorText(error: Exception) = (error as? AccountProblem)?.message
        ?: "Не удалось загрузить объекты. Проверьте соединение и обновите список."

    fun bind(value: AccountViewModel, key: String) {
        account = value
        // account is replaced on every call, yet an unchanged key keeps all state and any running
        // jobs.
        if (identity == key) return
        // window and lastAttempt are reset so the first tick for the new account neither reuses
        // old data nor waits out the previous throttle interval.
        identity = key; generation++; window = null; lastAttempt = Long.MIN_VALUE
        catalogJob?.cancel(); categories = emptyList(); catalogBusy = false; catalogError = null
        ownership = "all"; categoryFilter = emptySet(); listJob?.cancel()
        actionJob?.cancel(); detailJob?.cancel(); privacyJob?.cancel()
        rows = emptyList(); detail = null; access = null; accessOptions = null; types = emptyList(); personResult = null
        panel = null; draftPoint = null; busy = false; listBusy = false
        message = null; next = null; scope = "map"; selectedGroup = null
        selectedCollection = null; detailCollection = null; collectionName = ""
        // These loads run under the new generation, so late results from jobs started before the
        // rebind are ignored.
        loadCategories()
        refresh()
    }

    fun setBounds(west: Double, south: Double, east: Double, north: Double) {
        // A box whose construction throws is dropped silently. A box equal by == to the current
        // one is also ignored, so repeated identical viewport reports cause no tick.
        val fresh = runCatching { ObjectBounds(west, south, east, north) }.getOrNull() ?: return
        if (bounds == fresh) return
        bounds = fresh
        // Only the map and collection scopes depend on the viewport.
        if (scope in listOf("map", "collection")) tick()
    }
    fun tick() {
        if (!visible || !::account.isInitialized) return
        val current = SystemClock.elapsedRealtime()
        // An expired window clears rows and the cursor immediately, even when throttling then
        // prevents a reload.
        window?.let { if (it.expired(current)) { rows = emptyList(); next = null } }
        // Outside the map and collection scopes the bounds are passed as null.
        val requestedBounds = bounds.takeIf { scope in listOf("map", "collection") }
        // A missing window never counts as current.
        val windowCurrent = window?.needsRefresh(requestedBounds, current) == false
        // While listMessage is set, retries slow from every 3 s to every 15 s. Example: last
        // attempt at 10000 ms, now 12000 ms; 2000 < 3000, so nothing is requested.
        val interval = if (listMessage != null) 15_000 else 3_000
        val elapsedEnough = lastAttempt == Long.MIN_VALUE || current - lastAttempt >= interval
        if (!windowCurrent && !listBusy && elapsedEnough) refresh(background = true)
    }

    fun pause() {
        // The sequence is bumped and the window dropped, so tick and resume start from scratch.
        visible = false; listSequence++; listJob?.cancel(); privacyJob?.cancel()
        listBusy = false; rows = emptyList(); next = null; window = null
    }

    fun refresh(more: Boolean = false, background: Boolean = false) {
        if (!visible || !::account.isInitialized) return
        // Viewport-based scopes wait until setBounds has supplied a box.
        if (scope in listOf("map", "collection") && bounds == null) return
        if (background && listBusy) return
        // Paging needs a live window. With no window, or with an expired one, the call becomes a
        // full refresh, so pages are never appended to stale rows.
        if (more && (window?.expired(SystemClock.elapsedRealtime()) ?: return refresh())) { refresh(); return }
        // With no next cursor there is no further page, and the call ends.
        val cursor = if (more) next ?: return else null
        listJob?.cancel()
        val epoch = generation
        val requestSequence = ++listSequence
        // Scope, selection, filter and window are captured now, so later UI changes cannot alter a
        // request already in flight.
        val requestScope = scope
        val requestGroup = selectedGroup
        val requestCollection = selectedCollection
        val requestFilter = objectFilterQuery(ownership, categoryFilter)
        val requestWindow = window
        // A foreground reload clears the list at once. Background reloads and paging keep the
        // current rows visible while loading.
        if (!more && !background) {
            rows = emptyList(); next = null; window = null
        }
        // lastAttempt is stamped on every request, so tick's throttle counts from the latest load
        // of any kind.
        listBusy = true; listMessage = null; lastAttempt = SystemClock.elapsedRealtime()
        listJob = viewModelScope.launch {
            refresh(this, more, requestWindow, requestScope,
                requestGroup.orEmpty(), requestCollection.orEmpty(), requestFilter, cursor, epoch, requestSequence)
        }
    }

    fun chooseScope(value: String) {
        if (busy || value == scope) return
        // Any collection detail context is dropped. The collection selection and its name survive
        // only when the new scope is "collection".
        scope = value; detailCollection = null
        if (value != "collection") {
            selectedCollection = null
            collectionName = ""
        }
        refresh()
    }

    fun showCollection(id: String,name: String) {
        if (busy) return
        // detailCollection is cleared so a later open falls back to selectedCollection through its
        // default argument.
        detailCollection = null
        selectedCollection = id
        collectionName = name
        scope = "collection"
        panel = null
        refresh()
    }

    fun showGroup(id: String) {
        if (busy) return
        detailCollection = null; selectedCollection = null; collectionName = ""
        // showList sets the "list" panel and reloads with the new group scope.
        selectedGroup = id; scope = "group"; showList()
    }
    fun showList() { panel = "list"; message = null; refresh() }
    /**
     * Refused while busy, so a running operation keeps its panel.
     */
    fun close() { if (busy) return; panel = null; detail = null; detailCollection = null; access = null; personResult = null
        draftPoint = null; message = null; conflict = false }

    /**
     * The default is evaluated per call: the current detailCollection, else the selected
     * collection in collection scope, else null for the top-level path.
     */
    fun open(id: String, collectionId: String? = detailCollection ?: selectedCollection.takeIf { scope == "collection" }) {
        if (busy) return
        detailCollection = collectionId
        detailJob?.cancel()
        // busy is set directly here, not through operation, so every operation call is refused
        // until this load ends.
        detail = null; access = null; message = null; conflict = false; panel = "detail"; busy = true
        val epoch = generation
        detailJob = viewModelScope.launch {
            try {
                val response = account.objectRequest(objectPath(id))
                if (epoch == generation) detail = response.getJSONObject("object")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // On failure the error text is shown and the list is reloaded.
                if (epoch == generation) { detail = null; message = errorText(error); refresh() }
            } finally {
                // Only the current generation clears busy; after a rebind, bind has already
                // cleared it.
                if (epoch == generation) busy = false
            }
        }
    }

    fun beginCreate(
        latitude: Double,
        longitude: Double,
        id: String = UUID.randomUUID().toString(),
        locationNotice: String? = null,
        confirmLocation: Boolean = false
    ) {
        if (!::account.isInitialized || busy) return
        // Unverified accounts get a notice panel instead of a draft.
        if (!account.verified) { panel = "notice"; message = "Чтобы создать объект, войдите в аккаунт."; return }
        detailCollection = null
        detail = null; loadCategories(); draftLocationNotice = locationNotice;
        draftLocationNeedsConfirmation = confirmLocation; draftPoint = latitude to longitude
        // types is emptied first so the form never shows a previous list. Only types whose
        // geometry_kind is "point", or that lack the field, are kept, because the draft is a
        // single point.
        draftId = id; panel = "new"; types = emptyList(); operation {
            val response = account.objectRequest("object-types")
            types = response.getJSONArray("types").objects().filter {
                it.optString("geometry_kind", "point") == "point"
            }
            accessOptions = account.objectRequest("access-options")
        }
    }

    fun edit() {
        // Needs the loaded detail to grant "edit". No request is made; the form works from the
        // copy already shown.
        if (!busy && detail?.permitted("edit") == true) {
            loadCategories(); panel = "edit"; message = null; conflict = false
        }
    }

    fun showAccess() {
        val current = detail ?: return
        if (!current.permitted("manage_access")) return
        // Access options and the current access are fetched in one operation, and detail is
        // replaced by the server copy returned alongside access.
        panel = "access"; access = null; personResult = null; operation {
            accessOptions = account.objectRequest("access-options")
            val response =
                account.objectRequest("objects/${current.getString("id")}/access")
            detail = response.getJSONObject("object")
            access = response.getJSONObject("access")
        }
    }

    /**
     * The single gate for actions: it returns silently while busy, clears message and conflict,
     * and hands the block with the captured epoch to the suspend overload.
     */
    private fun operation(block: suspend () -> Unit) {
        if (busy) return; busy = true; message = null; conflict = false
        val epoch = generation
        actionJob = viewModelScope.launch { operation(epoch, block) }
    }

    fun save(type: JSONObject?, values: JSONObject,
             latitude: Double, longitude: Double,
             ownerGroup: String = "", category: String = "", addressPatch: JSONObject = JSONObject()) {
        // detail, panel and draftId are read before launch, so the block uses the state at the
        // time of the call. create is true only while the "new" panel is open.
        val current = detail; val create = panel == "new"; val id = draftId; operation {
            saveObject(category, latitude, longitude, values, addressPatch, create, current, type, id, ownerGroup)
        }
    }

    fun resolvePerson(email: String) {
        // personResult is cleared before the lookup, so a failed lookup leaves no earlier person
        // visible.
        val current = detail ?: return; personResult = null; operation {
            val response = account.objectRequest(
                "objects/${current.getString("id")}/recipients", "POST",
                JSONObject().put("email", email.trim())
            )
            personResult = response.getJSONObject("person")
        }
    }

    fun saveAccess(payload: JSONObject) {
        val current = detail ?: return
        operation {
            val response = account.objectRequest(
                "objects/${current.getString("id")}/access", "PUT", payload
            )
            // Only grants with a blank field_key count. With none, the message says that only the
            // owner can see the object.
            val grants = response.getJSONObject("access").getJSONArray("grants").objects()
                .filter { it.optString("field_key").isBlank() }
            detail = response.getJSONObject("object")
            access = null; personResult = null; panel = "detail"
            message = if (grants.isEmpty())
                "Настройки сохранены. Дополнительных получателей нет — объект доступен только владельцу."
            else "Правила доступа сохранены. Получатель увидит объект в разделе «Объекты → Весь список» с фильтром «Чужие доступные»."
            refresh()
        }
    }

    fun delete() {
        val current = detail ?: return
        operation {
            account.objectRequest(
                objectPath(current.getString("id")), "DELETE",
                JSONObject().put("expected_revision", current.getLong("revision"))
            )
            // After success the view returns to the list and reloads it.
            detail = null; detailCollection = null; access = null; panel = "list"
            message = "Объект удалён."
            refresh()
        }
    }

    // Checks in the background that the opened route is still accessible and unchanged.
    fun revalidateRoutes() {
        if (!::account.isInitialized) return
        // Only route objects are checked, and a check that is still running is not started twice.
        val current = detail?.takeIf {
            it.optString("geometry_kind") == "route"
        } ?: return
        if (privacyJob?.isActive == true) return
        val id = current.getString("id"); val revision = current.getLong("route_revision")
        val epoch = generation
        // When the route was opened from a collection, the collection id goes into the query, so
        // its status is checked in that context.
        val collection = detailCollection?.let { "?collection_id=$it" }.orEmpty()
        privacyJob = viewModelScope.launch {
            try {
                val response = account.objectRequest(
                    "routing/saved/$id/status$collection"
                )
                val status = response.getJSONObject("object")
                ensureActive()
                // Acts only if the generation and the opened object are unchanged and
                // route_revision differs. Example: opened at revision 4, server reports 5, so the
                // card is closed.
                if (epoch == generation && detail?.optString("id") == id &&
                    status.getLong("route_revision") != revision
                ) {
                    // Pending action and detail loads are cancelled so neither can overwrite the
                    // notice, and busy is cleared here directly.
                    actionJob?.cancel()
                    detailJob?.cancel()
                    busy = false
                    detail = null; access = null; panel = "notice"
                    message = "Маршрут изменился. Откройте актуальную карточку."
                    refresh()
                }
            } catch (cancelled: CancellationException) { throw cancelled
            } catch (_: Exception) {
                // Any failure also closes the card and clears rows, but unlike a revision change
                // it does not reload the list.
                if (epoch == generation && detail?.optString("id") == id) {
                    actionJob?.cancel()
                    detailJob?.cancel()
                    busy = false
                    detail = null; access = null; rows = emptyList(); panel = "notice"
                    message = "Доступ к маршруту не подтверждён. Проверьте связь и откройте его заново."
                }
            }
        }
    }

    fun resume() {
        // visible is set before the account check, so a later bind can load straight away.
        visible = true
        if (!::account.isInitialized) return
        loadCategories(); refresh()
        // An open detail card is fetched again so it shows server changes made while hidden. This
        // is skipped while busy, since open would refuse anyway.
        if (!busy && panel == "detail") detail?.optString("id")?.let { open(it) }
    }

}
