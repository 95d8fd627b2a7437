/*
 * Keeps the state of a route builder and its guidance: ordered start, intermediate and end points,
 * travel mode and options, the calculated route, the save flow, and consent flags for position and
 * guidance features. Public methods that change points, mode or options call invalidate first,
 * which drops the result and cancels running work. calculate, suggestOrder, prepareSave, saveRoute
 * and verifyAccess then launch coroutines on viewModelScope that apply server responses only while
 * the ticket they captured still matches epoch. Routes that refer to a saved route or to objects
 * are marked suspended, with the result hidden, until verifyAccess confirms each reference and its
 * coordinates. Guidance uses its own counter, navigationEpoch, and is driven by callbacks
 * registered with GeoRuntime.
 */
package online.elvotro.mapka.preview

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class RoutingViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Index into points that the stop panel should focus, or null for no particular stop; set only
     * by showStops and reset by clear.
     */
    var stopFocus: Int? = null
        private set
    var navigationAllowed by mutableStateOf(false)
        internal set
    var rerouteAllowed by mutableStateOf(false)
        internal set
    var backgroundAllowed by mutableStateOf(false)
        internal set
    var voiceEnabled by mutableStateOf(false)
        internal set
    var navigationSession by mutableStateOf(false)
        private set
    var navigationRunning by mutableStateOf(false)
        private set
    var navigationProgress by mutableStateOf<NavigationProgress?>(null)
        internal set
    var navigationStatus by mutableStateOf("")
        internal set
    var rerouting by mutableStateOf(false)
        private set
    var navigationFollow by mutableStateOf(true)
    /**
     * Count of navigation consent writes started by setNavigationConsent; bind sets it back to
     * zero when the account changes.
     */
    var navigationConsentSaving by mutableIntStateOf(0)
        internal set
    /**
     * Incremented by every invalidate call, so a change of points, options or result can be
     * detected even when the new values compare equal to the old ones.
     */
    var changeVersion by mutableStateOf(0L)
        private set
    /**
     * Key of the account last passed to bind; bind compares the next key with it and skips the
     * reset when the same account is bound again.
     */
    private var identity = "unbound"
    /**
     * Owner under which consents are read and written: a profile id, pending or guest, chosen in
     * bind.
     */
    internal var owner = "guest"
    private lateinit var account: AccountViewModel
    /**
     * work holds the single calculation, suggestion or save job, accessWork the verifyAccess job
     * and gpsWork the locate attempt; each is cancelled separately.
     */
    private var work: Job? = null
    private var accessWork: Job? = null
    private var gpsWork: Job? = null
    /**
     * Its generation is exposed as epoch; requests capture it as a ticket, and gate.accepts or an
     * equality check with epoch decides whether their response still applies.
     */
    private val gate = RouteRequestGate()
    var savedId by mutableStateOf<String?>(null)
        private set
    private var savedCollection: String? = null
    private var savedVersion = 0L
    /**
     * Client-chosen id sent with a new save; it is kept across failed attempts and renewed only
     * after a successful save or in clear, so a repeated POST carries the same id.
     */
    private var saveDraft = UUID.randomUUID().toString()
    /**
     * Token returned with a calculated route or taken from an applied suggestion; saving is
     * refused without it, and invalidate drops it.
     */
    private var saveToken: String? = null
    /**
     * Whether the screen is shown; set by visibility and read by gate.accepts, verifyAccess,
     * startNavigation and tickNavigation.
     */
    internal var visible = false
    /**
     * Registered with GeoRuntime as routingStop: it withdraws position consent and the follow,
     * reroute and background consents, then ends guidance. Voice consent is left as it is.
     */
    private val stopHandler: () -> Unit = {
        consent(false)
        setNavigationConsent("follow", false)
        setNavigationConsent("reroute", false)
        setNavigationConsent("background", false)
        finishNavigation()
    }
    /**
     * Handlers are kept as fields so onCleared can compare references and unregister only its own
     * lambdas.
     */
    private val navigationStopHandler: () -> Unit = { finishNavigation() }
    private val navigationTickHandler: () -> Unit = { tickNavigation() }
    private var navigationWork: Job? = null
    /**
     * Guidance generation, separate from epoch: startNavigation, pauseNavigation and a successful
     * reroute increment it, and reroute responses compare their ticket with it.
     */
    internal var navigationEpoch = 0L
    /**
     * Elapsed time of the last fix handed to a tick job; 0 means none yet, so the next fresh fix
     * is processed.
     */
    private var lastNavigationFix = 0L
    internal var tracker: NavigationProgressTracker? = null
    private var rerouteWork: Job? = null
    /**
     * Id of the newest reroute request; only the coroutine whose id still matches clears
     * rerouting.
     */
    private var rerouteId: String? = null
    private var rerouteGate = NavigationRerouteGate()
    /**
     * Number of leading via stops already passed; attemptReroute skips that many, and every newly
     * installed route resets it to 0.
     */
    internal var remainingVia = 0
    val speaker = NavigationSpeaker(app)
    /**
     * consentContext changes only in bind; consentGeneration changes in bind and on each consent
     * call; consentTickets keeps one counter per navigation consent key. All three are captured by
     * the asynchronous consent writes.
     */
    internal var consentContext = 0L
    internal var consentGeneration = 0L
    internal val consentTickets = LinkedHashMap<String, Long>()
    /**
     * Emptied at each guidance start and after each reroute.
     */
    internal val spoken = LinkedHashSet<String>()

    /**
     * Registering in init means the most recently created instance owns the GeoRuntime callbacks
     * until it is cleared.
     */
    init {
        GeoRuntime.routingStop = stopHandler
        GeoRuntime.navigationTick = navigationTickHandler
        GeoRuntime.navigationStop = navigationStopHandler
    }

    internal val epoch: Long
        get() = gate.generation

    var stopPanel by mutableStateOf(false)
    var from by mutableStateOf<RoutePoint?>(null)
        internal set
    var to by mutableStateOf<RoutePoint?>(null)
        private set
    var via by mutableStateOf<List<RoutePoint>>(emptyList())
        private set
    var active by mutableStateOf(false)
        private set
    var expanded by mutableStateOf(true)
    var suggestion by mutableStateOf<RouteSuggestion?>(null)
        private set
    /**
     * Full ordered route: from, then via, then to, skipping missing ends. For example from A, via
     * [B] and to null give [A, B].
     */
    val points: List<RoutePoint>
        get() = buildList {
            from?.let(::add)
            via.forEach(::add)
            to?.let(::add)
        }

    /** Раскладывает список точек на начало, промежуточные остановки и конец. */
    internal fun assignPoints(value: List<RoutePoint>) {
        // With one point only from is set; with two, from and to; with [A, B, C, D], from is A, to
        // is D and via becomes [B, C].
        from = value.firstOrNull()
        to = value.takeIf { it.size > 1 }?.last()
        via = value.drop(1).dropLast(1).takeIf { value.size > 2 }.orEmpty()
    }

    /**
     * The value stays in result but is hidden while access is being checked or the route is
     * suspended; saving and guidance read this property, so they are blocked as well.
     */
    val shownResult: RouteResult?
        get() = if (checking || suspended) null else result

    /**
     * True when the route depends on server data: a saved route id or any point carrying objectId.
     * Such routes must pass verifyAccess before their result is shown again.
     */
    val hasReferences: Boolean
        get() = savedId != null || points.any { point ->
            point.objectId != null
        }

    /**
     * Points obtained from a position fix carry gpsElapsed; these are rechecked for age and
     * consent before each request and removed when consent or permission goes away.
     */
    private val hasGps: Boolean
        get() = points.any { it.gpsElapsed != null }

    var mode by mutableStateOf("pedestrian")
        internal set
    var bicycle by mutableStateOf(BicyclePreferences())
        internal set
    var avoidTolls by mutableStateOf(false)
        internal set
    var avoidFerries by mutableStateOf(false)
        internal set
    var gpsAllowed by mutableStateOf(false)
        internal set
    var consentSaving by mutableStateOf(false)
        internal set
    var consentError by mutableStateOf<String?>(null)
        internal set
    var locating by mutableStateOf(false)
        internal set

    /**
     * account is always updated; everything else runs only when key differs from the bound
     * identity. Then the route is cleared, consentGeneration and consentContext move past the
     * values earlier writes captured, and every consent flag is reloaded for the new owner.
     */
    fun bind(value: AccountViewModel, key: String) {
        account = value
        if (identity == key) return
        clear()
        identity = key
        consentGeneration++
        consentSaving = false
        consentError = null
        // Согласия хранятся отдельно для гостя, ожидающего и известного аккаунта.
        owner = if (value.hasSavedAccount) value.profile?.id ?: "pending" else "guest"
        gpsAllowed = GeoRuntime.routingConsent(owner)
        consentContext++
        consentTickets.clear()
        navigationConsentSaving = 0
        navigationAllowed = GeoRuntime.readNavigationConsent(owner, "follow")
        rerouteAllowed = GeoRuntime.readNavigationConsent(owner, "reroute")
        backgroundAllowed = GeoRuntime.readNavigationConsent(owner, "background")
        voiceEnabled = GeoRuntime.readNavigationConsent(owner, "voice")
        speaker.close()
    }
    var busy by mutableStateOf(false)
        internal set
    var checking by mutableStateOf(false)
        private set
    var suspended by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)
        internal set
    var result by mutableStateOf<RouteResult?>(null)
        internal set
    var savedObject by mutableStateOf<JSONObject?>(null)
        private set
    var savedEditable by mutableStateOf(false)
        private set
    var savePanel by mutableStateOf(false)
        private set
    var saveCategories by mutableStateOf<List<ObjectCategory>>(emptyList())
        private set
    var saveTypes by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var saveGroups by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var saveConflict by mutableStateOf(false)
        private set
    var picking by mutableStateOf<String?>(null)
        private set

    /** Открывает панель остановок, при необходимости на конкретной точке. */
    fun showStops(index: Int? = null) {
        stopFocus = index
        stopPanel = true
    }

    /** Открывает панель маршрута в развёрнутом виде. */
    fun open() {
        active = true
        expanded = true
    }

    /** Сворачивает или разворачивает панель без сброса разрешений и точек. */
    fun expand() {
        expanded = expanded.not()
    }

    /** Сбрасывает расчёт и сохранение, но сохраняет точки и согласие на местоположение. */
    internal fun invalidate(cancelFix: Boolean = true) {
        // Guidance is finished and the gate invalidated before jobs are cancelled. suspended is
        // recomputed, so any route with references must pass verifyAccess again. With cancelFix
        // false a running locate attempt is left alive.
        suggestion = null
        finishNavigation()
        navigationStatus = ""
        gate.invalidate()
        if (cancelFix) stopFix()
        changeVersion++
        suspended = hasReferences
        work?.cancel()
        accessWork?.cancel()
        work = null
        accessWork = null
        busy = false
        checking = false
        result = null
        saveToken = null
        savePanel = false
        message = null
    }

    /** Завершает активную попытку получить позицию. */
    private fun stopFix() {
        gpsWork?.cancel()
        gpsWork = null
        locating = false
        GeoRuntime.stopRoutingFix()
    }

    /** Полностью сбрасывает точки, расчёт и сохранение. */
    fun clear() {
        // Also renews saveDraft, so the next new save is a distinct object. suspended is reset at
        // the end because invalidate had set it from the old points.
        stopPanel = false
        stopFocus = null
        invalidate()
        stopFix()
        from = null
        to = null
        via = emptyList()
        savedId = null
        savedCollection = null
        savedObject = null
        savedEditable = false
        saveConflict = false
        savePanel = false
        saveTypes = emptyList()
        saveGroups = emptyList()
        saveCategories = emptyList()
        saveDraft = UUID.randomUUID().toString()
        picking = null
        active = false
        suspended = false
    }

    /** Отменяет расчёт, но оставляет конструктор открытым. */
    fun cancel() {
        invalidate()
        stopFix()
        message = "Расчёт остановлен."
    }

    /** Начинает выбор следующей точки на карте. */
    fun choose(which: String) {
        // which takes the forms picked recognises: from, to, via, or stop: followed by an index
        // into points.
        GeoRuntime.changeFollow(false)
        invalidate()
        stopFix()
        open()
        picking = which
    }

    /** Отменяет выбор точки, оставляя введённый маршрут без изменений. */
    fun cancelPick() {
        picking = null
    }

    /** Подставляет координаты нажатия в активную строку. */
    fun picked(
        lat: Double,
        lon: Double
    ) {
        // Returns without change when no pick is active. A target of stop:2 replaces points[2]; an
        // unrecognised target only invalidates.
        val target = picking ?: return
        invalidate()
        val point = RoutePoint(lat, lon, "Точка на карте")
        when {
            target == "from" -> from = point
            target == "to" -> to = point
            target == "via" -> appendStop(point)
            target.startsWith("stop:") -> replaceStop(target.substringAfter(":").toInt(), point)
        }
        // Recomputed after placing the point, since the replaced point may have been the only
        // object reference.
        suspended = hasReferences
        picking = null
        expanded = true
    }

    /** Назначает выбранный пользователем объект конечной точкой. */
    fun destination(point: RoutePoint) {
        GeoRuntime.changeFollow(false)
        invalidate()
        stopFix()
        // Points bound to an object get a generic label here; verifyAccess later replaces it with
        // the object's title.
        to = point.copy(label = if (point.objectId != null) "Объект на карте" else point.label)
        suspended = hasReferences
        picking = null
        open()
        if (from == null) message = "Выберите начало на карте или используйте свою позицию."
    }

    /** Меняет начало и конец, переворачивая промежуточные точки. */
    fun swap() {
        // [A, B, C, D] becomes [D, C, B, A]. If only one end is set, it moves to the other end.
        invalidate()
        stopFix()
        val start = from
        val end = to
        from = end
        to = start
        via = via.reversed()
        picking = null
    }

    fun mode(value: String) {
        // Unknown modes and the current mode are ignored, so selecting the same mode again keeps
        // the result.
        if (value !in listOf("pedestrian", "auto", "bicycle") || value == mode) return
        invalidate()
        mode = value
    }

    fun options(tolls: Boolean = avoidTolls, ferries: Boolean = avoidFerries) {
        // Unlike mode, this always invalidates, even when both flags are unchanged.
        invalidate()
        avoidTolls = tolls
        avoidFerries = ferries
    }

    fun bicyclePreferences(value: BicyclePreferences) {
        if (value == bicycle) return
        invalidate()
        bicycle = value
    }

    /** Добавляет точку: сначала начало, затем конец, затем промежуточные остановки. */
    private fun appendStop(point: RoutePoint) {
        if (from == null) {
            from = point
            return
        }
        if (to == null) {
            to = point
            return
        }
        // The limit counts from, via and to together: with from, to and eight via stops,
        // points.size is 10 and the new stop is refused with a message.
        if (points.size >= 10) {
            message = "Допускается не более 10 остановок."
            return
        }
        via = via + point
    }

    /** Заменяет конкретную точку, не перетасовывая остальные. */
    private fun replaceStop(
        index: Int,
        point: RoutePoint
    ) {
        // When only to is set, points is [to] and index 0 is the destination; assignPoints would
        // move it into from, so it is replaced in place instead.
        if (from == null && via.isEmpty() && to != null && index == 0) {
            to = point
            return
        }
        val values = points.toMutableList()
        // Indices outside points are ignored; picked has already invalidated the route.
        if (index !in values.indices) return
        values[index] = point
        // Rebuilding through assignPoints keeps the split consistent; for example, replacing index
        // 0 of [A, B] sets from.
        assignPoints(values)
    }

    /** Добавляет остановку до конечной точки. */
    fun addStop(point: RoutePoint) {
        invalidate()
        appendStop(point.copy(label = if (point.objectId != null) "Объект на карте" else point.label))
        suspended = hasReferences
        open()
    }

    /** Поднимает или опускает одну остановку на один шаг. */
    fun moveStop(
        index: Int,
        delta: Int
    ) {
        // Example: [A, B, C] with index 2 and delta -1 gives target 1 and [A, C, B], so C becomes
        // a via stop and B the destination. A move past either end does nothing and keeps the
        // result.
        val values = points.toMutableList()
        val target = index + delta
        if (index !in values.indices || target !in values.indices) return
        invalidate()
        values.add(target, values.removeAt(index))
        assignPoints(values)
    }

    /** Удаляет одну остановку, оставляя остальной порядок без изменений. */
    fun removeStop(index: Int) {
        // Removing index 2 of [A, B, C] gives [A, B], making B the destination; removing one point
        // of a two-point route leaves only from.
        val values = points.toMutableList()
        if (index !in values.indices) return
        invalidate()
        values.removeAt(index)
        assignPoints(values)
    }

    /**
     * Points are ordered before clear, then assigned. The route starts suspended, so calculate
     * refuses to run until verifyAccess sets suspended to false.
     */
    fun fromCollection(
        selected: List<RoutePoint>,
        roundTrip: Boolean
    ) {
        val ordered = collectionRoutePoints(selected, roundTrip)
        clear()
        assignPoints(ordered)
        suspended = true
        open()
        message =
            "Остановки из коллекции. Проверьте порядок, начало и финиш, затем постройте маршрут."
        verifyAccess()
    }

    /**
     * Mode and options are taken straight from the supplied values instead of going through mode
     * and options, so no further invalidate runs after clear; missing avoid flags default to
     * false.
     */
    fun fromReachability(
        start: RoutePoint,
        end: RoutePoint,
        selectedMode: String,
        options: JSONObject
    ) {
        clear()
        assignPoints(listOf(start, end))
        mode = selectedMode
        avoidTolls = options.optBoolean("avoid_tolls", false)
        avoidFerries = options.optBoolean("avoid_ferries", false)
        bicycle = BicyclePreferences.read(options)
        suspended = true
        open()
        message =
            "Начало и объект из поиска. Нажмите «Построить», чтобы получить актуальный маршрут."
        verifyAccess()
    }

    /**
     * Only hides the suggestion; points, result and the saved route stay as they were.
     */
    fun dismissSuggestion() {
        suggestion = null
        message = "Оставлен ваш порядок. Сохранённый маршрут не изменён."
    }

    /** Применяет улучшенный порядок без автоматического сохранения. */
    fun applySuggestion() {
        // order holds indices into the current points: order [0, 2, 1, 3] on [A, B, C, D] yields
        // [A, C, B, D]. Refused while checking, suspended or busy. The suggestion's route and
        // token are installed after invalidate, so the result shows at once and can be saved
        // without recalculating.
        val selected = suggestion ?: return
        if (checking || suspended || busy) return
        val candidate = selected.order.map { points[it] }
        invalidate()
        assignPoints(candidate)
        result = selected.route
        saveToken = selected.token
        saveConflict = false
        remainingVia = 0
        suspended = false
        message =
            "Предложенный порядок применён к черновику. Для записи маршрута нажмите «Сохранить»."
    }

    /** Просит сервер предложить порядок из уже созданных остановок. */
    fun suggestOrder() {
        // Needs at least four points, so that two or more via stops can be reordered, plus a bound
        // account and no other work or suspension.
        if (points.size < 4 || busy || checking || suspended || !this::account.isInitialized) return
        val route = points
        // Each GPS point is checked with RoutingPolicy.positionAllowed against consent, Android
        // permission and its age; one failing point stops the request without invalidating the
        // route.
        if (hasGps) {
            val unavailable = route.any { point ->
                point.gpsElapsed != null && !RoutingPolicy.positionAllowed(
                    gpsAllowed,
                    GeoRuntime.permission(),
                    SystemClock.elapsedRealtime(),
                    point.gpsElapsed
                )
            }
            if (unavailable) {
                message =
                    "Позиция устарела. Получите её заново или выберите начало на карте."
                return
            }
        }
        // Unlike calculate, this does not call invalidate, so the current result stays visible
        // while the suggestion is fetched; running work is cancelled and the gate invalidated one
        // by one.
        finishNavigation()
        stopFix()
        work?.cancel()
        accessWork?.cancel()
        gate.invalidate()
        val ticket = epoch
        suggestion = null
        busy = true
        message = "Сравниваем ваш порядок с предложением Valhalla…"
        val requestId = UUID.randomUUID().toString()
        val requestMode = mode
        val routeOptions = routingOptions(requestMode, avoidTolls, avoidFerries, bicycle)
        val body = JSONObject()
            .put("request_id", requestId)
            .put("mode", requestMode)
            .put("points", JSONArray().apply { route.forEach { put(it.json()) } })
            .put("options", routeOptions)
        work = viewModelScope.launch {
            try {
                val response =
                    account.routeRequest(body, "routing/optimize")
                ensureActive()
                val parsed = withContext(Dispatchers.Default) {
                    // Parsing runs on Dispatchers.Default; parseSuggestion receives the raw
                    // response together with the sent route and requestId.
                    parseSuggestion(response, route, requestId)
                }
                // The suggestion is kept only if gate.accepts the ticket for the current
                // visibility; otherwise it is dropped silently.
                if (gate.accepts(ticket, visible)) {
                    suggestion = parsed
                    message = null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors from a superseded request are ignored. For routes with references, status
                // 401, 403, 404 or 409 clears the whole route before the message is shown.
                if (ticket == epoch) {
                    if (error is AccountProblem && error.status in listOf(401, 403, 404, 409) && hasReferences) {
                        clear()
                        open()
                    }
                    message =
                        if (error is AccountProblem) {
                            error.message
                        } else {
                            "Не удалось предложить порядок. Попробуйте снова. Ваши остановки не исключались."
                        }
                }
            } finally {
                // busy is released only by the current request; when the ticket is stale, a newer
                // request owns it.
                if (ticket == epoch) busy = false
            }
        }
    }

    /** Закрывает панель сохранения, не меняя найденный маршрут. */
    fun closeSave() {
        // Refused while busy, so the panel stays open during loading or saving.
        if (!busy) savePanel = false
    }

    /**
     * Requires a verified account, a shown result and a save token from calculate or
     * applySuggestion. The three lists are fetched one after another, and nothing is published
     * unless all succeed and the ticket is still current.
     */
    fun prepareSave() {
        if (!this::account.isInitialized || !account.verified) {
            message = "Для сохранения маршрута войдите в аккаунт."
            return
        }
        if (shownResult == null || busy) return
        if (saveToken == null) {
            message =
                "Чтобы сохранить новую линию или копию, сначала нажмите «Пересчитать». Сохранённая версия до вашего сохранения не изменится."
            return
        }
        finishNavigation()
        savePanel = true
        busy = true
        val ticket = epoch
        work = viewModelScope.launch {
            try {
                val categories =
                    objects(account.objectRequest("object-categories").getJSONArray("categories"))
                        .mapNotNull { ObjectCategory.parse(it) }
                // Types are also filtered by geometry_kind on the client, and groups are limited
                // to those marked can_create.
                val types =
                    objects(account.objectRequest("object-types?geometry_kind=route").getJSONArray("types"))
                        .filter { it.optString("geometry_kind") == "route" }
                val groups =
                    objects(account.objectRequest("access-options").getJSONArray("groups"))
                        .filter { it.optBoolean("can_create") }
                ensureActive()
                if (ticket == epoch) {
                    saveTypes = types
                    saveGroups = groups
                    saveCategories = categories
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == epoch) {
                    savePanel = false
                    message =
                        if (error is AccountProblem) {
                            error.message
                        } else {
                            "Не удалось открыть сохранение."
                        }
                }
            } finally {
                if (ticket == epoch) busy = false
            }
        }
    }

    fun saveRoute(
        type: JSONObject?,
        values: JSONObject,
        ownerGroup: String,
        asCopy: Boolean,
        category: String
    ) {
        // A 409 from an earlier attempt sets saveConflict, which blocks saving until calculate,
        // applySuggestion or clear resets it.
        if (busy || checking || suspended || shownResult == null || saveConflict) return
        val token = saveToken ?: return
        // asCopy forces a new object even when the route was opened from a saved one.
        val assigned = if (asCopy) null else savedId
        val ticket = epoch
        // A blank category is sent as JSON null.
        val body = JSONObject()
            .put("save_token", token)
            .put("values", values)
            .put("category_id", category.ifBlank { JSONObject.NULL })
        // New object: POST with the draft id, type id and version, plus an owner group when one is
        // given. Existing object: PATCH carrying expected_revision, the revision last read for it.
        if (assigned == null) {
            type ?: return
            body.put("id", saveDraft)
                .put("type_id", type.getString("id"))
                .put("type_version", type.getInt("version"))
            if (ownerGroup.isNotBlank()) body.put("owner_group_id", ownerGroup)
        } else {
            body.put("expected_revision", savedVersion)
        }
        busy = true
        message = null
        work = viewModelScope.launch {
            try {
                val response = account.routeRequest(
                    body,
                    if (assigned == null) {
                        "routing/saved"
                    } else {
                        "routing/saved/$assigned"
                    },
                    if (assigned == null) "POST" else "PATCH"
                )
                ensureActive()
                // A response for a superseded epoch is not applied locally.
                if (ticket != epoch) return@launch
                val saved = response.getJSONObject("object")
                savedId = saved.getString("id")
                savedVersion = saved.getLong("route_revision")
                savedObject = saved
                savedEditable = saved.permitted("edit")
                // A newly created object is no longer tied to the collection the route was opened
                // from; an update keeps savedCollection.
                if (assigned == null) savedCollection = null
                savePanel = false
                message = "Маршрут сохранён. Права и коллекции доступны в его карточке."
                // Renewed only here, after success, so failed attempts reuse the same draft id.
                saveDraft = UUID.randomUUID().toString()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == epoch) {
                    message =
                        if (error is AccountProblem) {
                            error.message
                        } else {
                            "Сохранение не подтверждено. Повторите: один черновик не создаст дубликат."
                        }
                    // Recomputed on each failure, so a later non-409 error clears the conflict
                    // flag.
                    saveConflict = error is AccountProblem && error.status == 409
                    // Loss of access clears the route even when it has no references, unlike the
                    // other request handlers.
                    if (error is AccountProblem && error.status in listOf(401, 403, 404)) {
                        clear()
                        open()
                        message = "Доступ изменился. Откройте маршрут заново."
                    }
                }
            } finally {
                if (ticket == epoch) busy = false
            }
        }
    }

    fun openSaved(
        obj: JSONObject,
        collection: String?
    ) {
        // Opened routes start suspended and busy until restoreSavedRoute has parsed the route and
        // started the access check.
        clear()
        open()
        savedId = obj.getString("id")
        savedCollection = collection
        // The revision later sent as expected_revision and compared in verifyAccess.
        savedVersion = obj.getLong("route_revision")
        savedObject = obj
        savedEditable = obj.permitted("edit")
        suspended = true
        busy = true
        val ticket = epoch
        work = viewModelScope.launch { restoreSavedRoute(obj, ticket, this@RoutingViewModel) }
    }

    /**
     * generation and writeOwner are captured before launching, so the completion is handled with
     * the values of this call even if bind or another consent call changes them meanwhile.
     */
    fun consent(value: Boolean) {
        // До подтверждения записи позиция считается запрещённой.
        val generation = ++consentGeneration
        val writeOwner = owner
        gpsAllowed = false
        consentSaving = true
        consentError = null
        // Withdrawing consent stops rerouting and any running fix. If the route holds GPS points,
        // it is invalidated and those points removed: a GPS start with a map destination leaves
        // only to.
        if (!value) {
            rerouteWork?.cancel()
            rerouting = false
        }
        if (!value) {
            stopFix()
            // Без согласия из маршрута убираются все точки, полученные по GPS.
            if (hasGps) {
                invalidate()
                from = from?.takeUnless { it.gpsElapsed != null }
                to = to?.takeUnless { it.gpsElapsed != null }
                via = via.filterNot { it.gpsElapsed != null }
                message = "Использование позиции выключено. Выберите точку на карте."
            }
        }
        val request = GeoRuntime.writeRoutingConsent(writeOwner, value)
        viewModelScope.launch {
            applyConsentWrite(request, generation, this@RoutingViewModel, writeOwner, value)
        }
    }

    /** Получает положение только после действительного согласия и GPS-разрешения. */
    fun locate() {
        // Both consent and Android permission are required; when either is missing, only a message
        // is set and the route is not invalidated.
        if (!gpsAllowed) {
            message = "Разрешите использование позиции для маршрута."
            return
        }
        if (!GeoRuntime.permission()) {
            message =
                "Разрешите геопозицию в Android и снова нажмите «Моя позиция»."
            return
        }
        invalidate()
        stopFix()
        picking = null
        open()
        locating = true
        message = "Получаем свежую позицию…"
        // The ticket guards the finally block: if epoch has changed since, locating and the fix
        // request are left alone. firstElapsed, the request time, is passed to trackLocation.
        val ticket =
            epoch
        val firstElapsed =
            SystemClock.elapsedRealtime()
        GeoRuntime.requestRoutingFix()
        gpsWork = viewModelScope.launch {
            try {
                // The attempt is limited to 30 seconds; the timeout message is set without a
                // ticket check.
                withTimeout(
                    30_000L
                ) { trackLocation(this@RoutingViewModel, firstElapsed) }
            } catch (_: TimeoutCancellationException) {
                message =
                    "Нет свежей позиции с точностью до 100 м. Попробуйте снова или выберите начало на карте."
            } finally {
                if (ticket == epoch) {
                    locating = false
                    GeoRuntime.stopRoutingFix()
                }
            }
        }
    }

    /**
     * Elapsed time at which the last verifyAccess started; tickNavigation starts another one after
     * 15 seconds.
     */
    private var lastAccessCheck = 0L

    /**
     * Showing the screen prepares voice and re-verifies referenced routes. Hiding cancels
     * calculation, access check and fix, marks referenced routes suspended, and pauses guidance
     * unless background consent and notification permission both allow it. Guidance that keeps
     * running re-verifies access, which verifyAccess permits because navigationRunning is true.
     */
    fun visibility(value: Boolean) {
        visible = value
        if (value) {
            if (voiceEnabled) speaker.prepare()
            if (hasReferences) {
                verifyAccess()
            }
            return
        }

        work?.cancel()
        gate.invalidate()
        busy = false
        stopFix()
        accessWork?.cancel()
        checking = false
        if (hasReferences) suspended = true
        if (navigationRunning && !(backgroundAllowed && GeoRuntime.notificationPermission())) {
            pauseNavigation(
                "Пауза: для работы при выключенном экране разрешите фоновую навигацию и уведомления."
            )
        }
        if (navigationRunning && hasReferences) verifyAccess()
    }

    /**
     * Without Android permission, guidance pauses, and GPS points are dropped from the route, as
     * in consent(false), also while a fix is only being located.
     */
    fun checkGpsPermission() {
        if (navigationRunning && !GeoRuntime.permission()) {
            pauseNavigation("Нет разрешения Android на геопозицию.")
        }
        if ((hasGps || locating) && !GeoRuntime.permission()) {
            stopFix()
            invalidate()
            from = from?.takeUnless { it.gpsElapsed != null }
            to = to?.takeUnless { it.gpsElapsed != null }
            via = via.filterNot { it.gpsElapsed != null }
            message = "Доступ Android к позиции отключён. Выберите точку на карте."
        }
    }

    /** Проверяет доступ к сохранённому маршруту и объектам остановок. */
    fun verifyAccess() {
        // && binds before ||, so the check returns for a hidden screen without running guidance,
        // and for any route without references.
        if (!visible && !navigationRunning || !hasReferences) return
        // At most one check runs at a time, and none while other work is busy.
        if (accessWork?.isActive == true || busy || !this::account.isInitialized) return
        val ticket = epoch
        checking = true
        speaker.stop()
        navigationProgress = null
        if (navigationSession) navigationStatus = "Проверяем доступ к объектам…"
        lastAccessCheck = SystemClock.elapsedRealtime()
        accessWork = viewModelScope.launch {
            try {
                // The saved route is checked first: a changed route_revision clears the route.
                // Then each object point is fetched in order, through its collection when
                // collectionId is set.
                savedId?.let { identifier ->
                    val suffix =
                        savedCollection?.let { "?collection_id=$it" }.orEmpty()
                    val status =
                        account.objectRequest("routing/saved/$identifier/status$suffix")
                    val current = status.getJSONObject("object")
                    ensureActive()
                    if (ticket != epoch) return@launch
                    if (current.getLong("route_revision") != savedVersion) {
                        clear()
                        open()
                        message =
                            "Сохранённый маршрут изменился. Откройте его карточку заново."
                        return@launch
                    }
                }
                val objectStatuses = mutableMapOf<String, String>()
                points.filter { it.objectId != null }.forEach { point ->
                    val path =
                        point.collectionId
                            ?.let {
                                "collections/$it/objects/${point.objectId}"
                            }
                            ?: "objects/${point.objectId}"
                    val status = account.objectRequest(path).getJSONObject("object")
                    ensureActive()
                    if (ticket != epoch) return@launch
                    // Maps objectId to the current title, used below to relabel the points.
                    objectStatuses[point.objectId!!] = status.getString("title")
                    val responded = status.getJSONObject("point")
                    // Coordinates are compared exactly; any difference counts as a move and clears
                    // the route.
                    val changed = responded.getDouble("latitude") != point.latitude ||
                        responded.getDouble("longitude") != point.longitude
                    if (changed) {
                        clear()
                        open()
                        message =
                            "Объект переместился. Откройте его карточку и постройте маршрут заново."
                        return@launch
                    }
                }
                if (ticket != epoch) return@launch
                // Each end is relabelled in place, so a lone destination stays the destination.
                val relabel = { point: RoutePoint ->
                    point.objectId?.let(objectStatuses::get)
                        ?.let { point.copy(label = it) } ?: point
                }
                from = from?.let(relabel)
                via = via.map(relabel)
                to = to?.let(relabel)
                // Reached only when every reference passed; this is what lets calculate, saving
                // and guidance proceed again.
                suspended = false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure, including a network error, hides the route by clearing it.
                if (ticket != epoch) return@launch
                clear()
                open()
                message =
                    "Доступ к объекту не подтверждён. Маршрут скрыт. Проверьте связь и откройте карточку объекта заново."
            } finally {
                // checking is released only by the current ticket.
                if (ticket == epoch) checking = false
            }
        }
    }

    /** Запрашивает маршрут через все точки и проверяет, что сервер вернул те же точки. */
    fun calculate() {
        // Needs both ends, no running access check, a non-suspended route and a bound account. A
        // GPS point that fails positionAllowed invalidates the route before the message is set, so
        // the stale result disappears.
        val route = points
        if (from == null) return
        if (to == null) return
        if (checking || suspended || !this::account.isInitialized) return
        if (hasGps) {
            val unavailable = route.any { point ->
                point.gpsElapsed != null && !RoutingPolicy.positionAllowed(
                    gpsAllowed,
                    GeoRuntime.permission(),
                    SystemClock.elapsedRealtime(),
                    point.gpsElapsed
                )
            }
            if (unavailable) {
                invalidate()
                message =
                    "Позиция устарела или её использование выключено. Получите её заново либо выберите точку на карте."
                return
            }
        }
        invalidate()
        stopFix()
        picking = null
        busy = true
        val requestId = UUID.randomUUID().toString()
        val requestMode = mode
        val routeOptions = routingOptions(requestMode, avoidTolls, avoidFerries, bicycle)
        val body = JSONObject().put("request_id", requestId).put("mode", requestMode)
            .put("points", JSONArray().apply { route.forEach { put(it.json()) } })
            .put("options", routeOptions)
        // Captured after invalidate, so the ticket belongs to this request.
        val ticket = epoch
        work = viewModelScope.launch {
            try {
                val response = account.routeRequest(body, "routing/itinerary")
                ensureActive()
                // A response the gate rejects is dropped silently; busy is still released in
                // finally if the ticket matches.
                if (!gate.accepts(ticket, visible)) return@launch
                // A mismatched request_id fails require and ends up in the generic error branch.
                require(response.getString("request_id") == requestId)
                val responded = objects(response.getJSONArray("points"))
                // The server must return every sent point in order with exactly equal coordinates;
                // [A, B] answered with [A, B'] becomes a 409 AccountProblem, which clears a
                // referenced route below.
                val pointsMatch = responded.size == route.size && route.zip(responded).all { (sent, got) ->
                    sent.latitude == got.getDouble("latitude") && sent.longitude == got.getDouble("longitude")
                }
                if (!pointsMatch) {
                    throw AccountProblem(
                        409,
                        "Точка объекта изменилась. Откройте карточку заново и повторите расчёт."
                    )
                }
                result = withContext(Dispatchers.Default) {
                    parseCalculatedRoute(response)
                }
                // The token links a later save to this calculation; remainingVia resets because
                // guidance on this route starts before its first via stop.
                saveToken = response.getString("save_token")
                saveConflict = false
                remainingVia = 0
                suspended = false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == epoch) {
                    result = null
                    if (error is AccountProblem && error.status in listOf(401, 403, 404, 409) && hasReferences) {
                        clear()
                        open()
                    }
                    message =
                        if (error is AccountProblem) {
                            error.message
                        } else {
                            "Не удалось получить маршрут. Проверьте интернет и повторите расчёт."
                        }
                }
            } finally {
                if (ticket == epoch) busy = false
            }
        }
    }

    /** Записывает согласие на одну из функций сопровождения; до подтверждения она выключена. */
    fun setNavigationConsent(
        key: String,
        value: Boolean
    ) {
        // Only the four known keys are accepted. Each call gets a per-key handle, so toggling
        // voice twice yields handles 1 and 2, and captures consentContext and owner for
        // applyNavigationConsent.
        if (key !in setOf("follow", "reroute", "background", "voice")) return
        val handle = (consentTickets[key] ?: 0L) + 1L
        consentTickets[key] = handle
        val contextGeneration = consentContext
        val writeOwner = owner
        // The flag is cleared at once whatever value is requested, and the dependent feature is
        // stopped: follow off ends guidance, reroute cancels a running reroute, background off
        // pauses hidden guidance, voice closes the speaker.
        when (key) {
            "follow" -> {
                navigationAllowed = false
                if (!value) finishNavigation()
            }

            "reroute" -> {
                rerouteAllowed = false
                rerouteWork?.cancel()
                rerouting = false
            }

            "background" -> {
                backgroundAllowed = false
                if (!value && !visible) {
                    pauseNavigation("Фоновая навигация выключена.")
                }
                // Passes false for background, matching backgroundAllowed as it was just set.
                GeoRuntime.setNavigation(navigationRunning, false)
            }

            "voice" -> {
                voiceEnabled = false
                speaker.close()
            }
        }
        navigationConsentSaving++
        val request = GeoRuntime.writeNavigationConsent(writeOwner, key, value)
        viewModelScope.launch {
            applyNavigationConsent(request, contextGeneration, key, handle, value)
        }
    }

    /** Запускает прогресс только после явного согласия и GPS-разрешения. */
    fun startNavigation() {
        // Runs only while visible, not already running and with a shown result. Missing consent,
        // permission or instructions leave a status message and change nothing else.
        if (!visible || navigationRunning) return
        val route = shownResult ?: return
        if (!navigationAllowed) {
            navigationStatus =
                "Сначала разрешите сопровождение движения в настройках."
            return
        }
        if (!GeoRuntime.permission()) {
            navigationStatus =
                "Разрешите геопозицию Android и повторите старт."
            return
        }
        if (route.instructions.isEmpty()) {
            navigationStatus =
                "Для маршрута нет инструкций сопровождения."
            return
        }
        // A new navigationEpoch value marks this run and is passed to startNavigationJob with the
        // route. lastNavigationFix is reset so the first fresh fix is processed, and spoken is
        // emptied.
        val ticket = ++navigationEpoch
        expanded = false
        navigationSession = true
        navigationRunning = true
        navigationFollow = true
        navigationProgress = null
        navigationStatus = "Получаем свежую позицию для сопровождения…"
        lastNavigationFix = 0L
        spoken.clear()
        remainingVia = 0
        GeoRuntime.changeFollow(false)
        GeoRuntime.setNavigation(true, backgroundAllowed)
        if (voiceEnabled) speaker.prepare()
        navigationWork = viewModelScope.launch { startNavigationJob(ticket, route) }
    }

    /**
     * Keeps the session, so finishNavigation can still end it, but stops every running part: the
     * epoch increment makes in-flight reroute results fail their ticket check, the tracker is
     * dropped and GeoRuntime guidance is switched off.
     */
    fun pauseNavigation(reason: String = "Сопровождение на паузе") {
        if (!navigationSession) return
        navigationEpoch++
        navigationRunning = false
        navigationProgress = null
        navigationStatus = reason
        navigationWork?.cancel()
        rerouteWork?.cancel()
        rerouting = false
        tracker = null
        lastNavigationFix = 0L
        speaker.stop()
        GeoRuntime.setNavigation(false, false)
    }

    /**
     * The speaker is stopped even when no session exists; otherwise guidance pauses with a
     * completion status and the session is closed.
     */
    fun finishNavigation() {
        speaker.stop()
        if (!navigationSession && !navigationRunning) return
        pauseNavigation("Сопровождение завершено")
        navigationSession = false
    }

    /**
     * Speaks the current instruction only for a non-null, on-route progress, while guidance runs
     * with voice enabled and no access check or suspension.
     */
    fun repeatNavigation() {
        val current = navigationProgress
        if (navigationRunning && !checking && !suspended && voiceEnabled && current?.offRoute == false) {
            speaker.speak(instruction(current))
        }
    }

    /**
     * Called by GeoRuntime on each tick. It pauses when consent or permission is gone, or when the
     * screen is hidden and GeoRuntime.navigationCanRun is false; it re-verifies referenced routes
     * every 15 seconds and hides progress while checking or suspended.
     */
    private fun tickNavigation() {
        if (!navigationRunning) return
        if (!navigationAllowed || !GeoRuntime.permission()) {
            pauseNavigation(
                "Сопровождение остановлено: нет разрешения на позицию."
            )
            return
        }
        if (!visible &&
            !GeoRuntime.navigationCanRun()
        ) {
            pauseNavigation(
                "Сопровождение приостановлено. Откройте приложение и проверьте фоновый режим и уведомления."
            )
            return
        }
        val now =
            SystemClock.elapsedRealtime()
        if (hasReferences && now - lastAccessCheck >= 15_000L) {
            verifyAccess()
        }
        if (checking || suspended) {
            speaker.stop()
            navigationProgress = null
            navigationStatus =
                "Проверяем доступ к объектам…"
            return
        }
        val fix = GeoRuntime.fix
        // A fix is fresh when it is 0 to 10 seconds old: 9,500 ms passes, 10,001 ms fails, and a
        // fix stamped after now fails too. Accuracy may equal the mode profile's limit but not
        // exceed it, and a fix without accuracy is rejected.
        val fresh =
            fix?.let {
                now - it.elapsed in 0L..10_000L
            } == true
        val profile =
            NavigationProfile.forMode(mode)
        val accurate =
            fix?.accuracy?.let {
                !(it > profile.accuracy)
            } == true
        if (fix == null || !fresh || !accurate) {
            speaker.stop()
            navigationProgress = null
            navigationStatus = "Нет достаточно точной свежей позиции. Подсказки приостановлены."
            return
        }
        // Only one tick job runs at a time and the same fix is not processed twice. Without a
        // tracker the tick returns before lastNavigationFix is set, so that fix can still be used
        // later.
        if (navigationWork?.isActive == true || fix.elapsed == lastNavigationFix) return
        val trackerNow =
            tracker ?: return
        val ticket =
            navigationEpoch
        lastNavigationFix = fix.elapsed
        navigationWork =
            viewModelScope.launch {
                tickNavigationJob(ticket, fix, trackerNow, now)
            }
    }

    /**
     * Skipped while a reroute, access check or suspension is in progress or guidance is stopped.
     * rerouteGate.allow decides from the timestamp, confirmed off-route state, reroute and
     * position consent, permission, and whether the fix is at most 10 seconds old.
     */
    internal fun attemptReroute(
        progress: NavigationProgress,
        fix: GeoFix
    ) {
        if (rerouting || checking || suspended || !navigationRunning) return
        val timestamp =
            SystemClock.elapsedRealtime()
        if (!rerouteGate.allow(
                timestamp,
                progress.confirmedOffRoute,
                rerouteAllowed,
                gpsAllowed,
                GeoRuntime.permission(),
                timestamp - fix.elapsed in 0L..10_000L
            )
        ) {
            return
        }
        val arrival = to ?: return
        // Stops already passed are skipped: via [V1, V2, V3] with remainingVia 1 gives [V2, V3,
        // to]. The request then starts at the current fix, which carries its elapsed time like any
        // GPS point.
        val remaining = via.drop(remainingVia) + arrival
        val unavailable = remaining.any { point ->
            point.gpsElapsed != null && !RoutingPolicy.positionAllowed(
                gpsAllowed,
                GeoRuntime.permission(),
                timestamp,
                point.gpsElapsed
            )
        }
        if (unavailable) {
            navigationStatus =
                "Позиция назначения устарела. Выберите назначение на карте."
            return
        }
        val start =
            RoutePoint(
                fix.latitude,
                fix.longitude,
                "Моя позиция при перестроении",
                null,
                null,
                fix.elapsed
            )
        val ticket =
            navigationEpoch
        val requestId =
            UUID.randomUUID().toString()
        rerouteId = requestId
        rerouting = true
        navigationStatus =
            "Перестраиваем маршрут через сервер Mapk…"
        val requestMode =
            mode
        val requestOptions =
            routingOptions(
                requestMode,
                avoidTolls,
                avoidFerries,
                bicycle
            )
        val body =
            JSONObject()
                .put(
                    "request_id",
                    requestId
                ).put(
                    "mode",
                    requestMode
                ).put(
                    "options",
                    requestOptions
                ).put(
                    "points",
                    JSONArray()
                        .apply {
                            put(
                                start.json()
                            )
                            remaining.forEach { put(it.json()) }
                        }
                )
        rerouteWork =
            viewModelScope.launch {
                try {
                    val response =
                        account.routeRequest(
                            body,
                            "routing/itinerary"
                        )
                    ensureActive()
                    // The response is dropped if guidance was restarted, paused or rerouted
                    // meanwhile, or if reroute or position consent was withdrawn.
                    if (ticket != navigationEpoch || !navigationRunning || !rerouteAllowed || !gpsAllowed) {
                        return@launch
                    }
                    require(
                        response.getString(
                            "request_id"
                        ) == requestId
                    )
                    val sent =
                        listOf(
                            start
                        ) + remaining
                    val responded =
                        objects(
                            response.getJSONArray(
                                "points"
                            )
                        )
                    // require calls its lambda only on mismatch, and the lambda throws
                    // AccountProblem 409 instead of returning a message, so a moved point is
                    // handled like a server conflict.
                    require(
                        responded.size == sent.size &&
                            sent.zip(
                                responded
                            ).all { (expected, got) ->
                                expected.latitude == got.getDouble(
                                    "latitude"
                                ) &&
                                    expected.longitude == got.getDouble(
                                        "longitude"
                                    )
                            }
                    ) {
                        throw AccountProblem(
                            409,
                            "Объект переместился. Постройте маршрут заново."
                        )
                    }
                    val rerouted =
                        withContext(Dispatchers.Default) {
                            parseRerouteResult(
                                response
                            )
                        }
                    // The tracker is built on Dispatchers.Default before the swap, so the old
                    // route stays in use until the new one is complete.
                    val preparedTracker =
                        withContext(Dispatchers.Default) {
                            prepareNavigationTracker(
                                rerouted
                            )
                        }
                    ensureActive()
                    // The new route replaces the old one in one step: the tick job is cancelled
                    // and navigationEpoch incremented so work holding the old ticket no longer
                    // matches, from becomes the fix point, via drops the arrival again, and the
                    // new save token allows saving the rerouted line.
                    if (ticket == navigationEpoch) {
                        navigationWork?.cancel()
                        navigationEpoch++
                        from = start
                        via = remaining.dropLast(1)
                        this@RoutingViewModel.remainingVia =
                            0
                        result = rerouted
                        saveToken =
                            response.getString(
                                "save_token"
                            )
                        tracker = preparedTracker
                        navigationProgress =
                            null
                        lastNavigationFix =
                            0L
                        spoken.clear()
                        navigationStatus =
                            "Маршрут перестроен. Ожидаем свежую позицию."
                        // Announced only when voice is on and no access check or suspension began
                        // during the request.
                        if (voiceEnabled && !checking && !suspended) {
                            speaker.speak(
                                "Маршрут перестроен"
                            )
                        }
                    }
                } catch (
                    error:
                    CancellationException
                ) {
                    throw error
                } catch (
                    error:
                    Exception
                ) {
                    // Referenced routes that lost access or whose points moved are cleared; other
                    // errors keep the previous line and only update the status.
                    if (ticket == navigationEpoch) {
                        if (error is AccountProblem &&
                            error.status in
                            listOf(
                                401,
                                403,
                                404,
                                409
                            ) &&
                            hasReferences
                        ) {
                            clear()
                            open()
                            message =
                                "Доступ к маршруту изменился. Откройте объект заново."
                        } else {
                            navigationStatus =
                                "Не удалось перестроить маршрут. Прежняя линия сохранена; без интернета новый расчёт недоступен."
                        }
                    }
                } finally {
                    // Only the newest request resets rerouting; an older one finishing late leaves
                    // it set.
                    if (rerouteId ==
                        requestId
                    ) {
                        rerouting = false
                        rerouteId = null
                    }
                }
            }
    }

    /**
     * Uses the instruction at progress.step of the current result, or a generic fallback when
     * missing. A toStep above 15 adds a distance prefix: 120.0 gives the routeDistance text
     * followed by the instruction, while 15.0 exactly gives the instruction alone.
     */
    internal fun instruction(value: NavigationProgress): String {
        val base =
            result
                ?.instructions
                ?.getOrNull(
                    value.step
                )
                ?.text
                ?: "Следуйте по маршруту"
        return if (value.toStep > 15.0) {
            "Через ${routeDistance(value.toStep)}. $base"
        } else {
            base
        }
    }

    /**
     * Handlers are unregistered only if GeoRuntime still holds this instance's lambdas, so a newer
     * view model's registration stays in place.
     */
    override fun onCleared() {
        finishNavigation()
        speaker.close()
        if (GeoRuntime.routingStop ==
            stopHandler
        ) {
            GeoRuntime.routingStop = null
        }
        if (GeoRuntime.navigationStop == navigationStopHandler) {
            GeoRuntime.navigationStop = null
        }
        if (GeoRuntime.navigationTick == navigationTickHandler) {
            GeoRuntime.navigationTick = null
        }
        stopFix()
        super.onCleared()
    }
}
