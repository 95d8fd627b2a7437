/*
 * Keeps the app-wide geolocation state for the UI: per-owner feature flags, the latest accepted
 * position, path recording, zone watching, live sharing and queued server work. Settings go to
 * SharedPreferences through settingsWriter, and settingsReady stays false until the newest write
 * succeeds; while it is false, reconcile stops location updates and the service. Most public
 * actions change state and then call reconcile, which decides whether to register the listener
 * with LocationManager and whether GeoService should run, and flush, which starts at most one
 * server operation at a time, guarded by busy. Positions arrive on the main looper through
 * listener, which stores recorded points, checks zones and triggers live sends. initialize must
 * run before anything touches app, lm or store, and bind then picks the owner and loads that
 * owner's flags.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lint suppression covers keeping the Application in a static object through app.
 */
@SuppressLint("StaticFieldLeak") object GeoRuntime {
	/**
	 * The keys form the complete flag set: bind builds flags from them, setFlag ignores any other
	 * key, and stopAll and sessionEnded set every key to false. The linked map keeps this order
	 * when the labels are listed.
	 */
	val flagNames = linkedMapOf("own" to "Моё положение на карте", "create" to "Объекты в текущем месте", "point" to "Разовая передача позиции", "live" to "Трансляция позиции", "record" to "Запись пути на телефоне", "upload" to "Сохранение записей на сервере", "nearby" to "Поиск объектов рядом", "zones" to "Отслеживание зон", "bg_live" to "Трансляция при выключенном экране", "bg_record" to "Запись при выключенном экране", "bg_zones" to "Зоны при выключенном экране", "zone_notifications" to "Уведомления о событиях зон")
	val explanations = mapOf("own" to "Координаты нужны только для вашей метки и движения карты. Серверу они не передаются. Работает, пока приложение открыто.", "create" to "Позволяет получить точку для нового объекта. Перед сохранением вы увидите место на карте; объект сохранится на сервере по своим правам доступа.", "point" to "Перед каждой отправкой вы выберете получателей и срок. Сервер получит точку, время и точность. Получатели увидят снимок позиции, а не движение.", "live" to "Разрешает запуск трансляции отдельной кнопкой. Перед запуском вы выбираете аудиторию и срок; сервер получает последнюю позицию, без истории пути. Без новых данных позиция исчезает у получателей через 3 минуты.", "record" to "Разрешает отдельный запуск записи пути. Измерения хранятся зашифрованно на этом телефоне до 30 дней, не передаются серверу автоматически.", "upload" to "Разрешает отдельное действие «Сохранить на сервере» для выбранной записи. Она хранится до 30 дней и сначала доступна только вам. Можно отдельно поделиться или удалить её. Отключение отменит незавершённые загрузки, но не удалит ранее сохранённое.", "nearby" to "По вашему запросу сервер получит область вокруг текущего места и вернёт доступные объекты. История поиска здесь не сохраняется.", "zones" to "После отдельного запуска сравнивает позицию с выбранными вами круговыми зонами на телефоне. События входа, выхода и пребывания сохраняются только здесь до 30 дней. Данные серверу автоматически не отправляются.", "bg_live" to "Продолжает явно запущенную трансляцию при свёрнутом приложении. Будет постоянное уведомление с остановкой. Использует батарею; принудительная остановка и ограничения системы могут прервать работу.", "bg_record" to "Продолжает включённую запись пути на телефоне при выключенном экране. Будет уведомление с остановкой; автоматического запуска после перезагрузки нет.", "bg_zones" to "Продолжает включённое наблюдение зон при выключенном экране. Получение позиции использует батарею; пропущенные измерения не позволяют гарантировать обнаружение каждого пересечения.", "zone_notifications" to "Показывает на этом телефоне уведомления о входе, выходе и пребывании в зоне. Само разрешение уведомлений не включает наблюдение зон.")
	/**
	 * app and lm are assigned once in initialize. ticker holds the runTicker coroutine started
	 * there.
	 */
	private lateinit var app: Application; private lateinit var lm: LocationManager; private var ticker: Job? = null
	/**
	 * storedDeviceId comes from the "device" preference or a fresh UUID. Every persist writes it
	 * back, so a newly generated ID is kept after the first successful save.
	 */
	internal lateinit var store: GeoStore; private lateinit var storedDeviceId: String
	/**
	 * The SupervisorJob keeps one failing child coroutine from cancelling the others.
	 * Dispatchers.Main.immediate runs the state updates on the main thread.
	 */
	internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
	/**
	 * This scope is separate and uses the IO dispatcher, because each enqueued lambda calls
	 * commit(), which blocks until the preferences are on disk.
	 */
	private val settingsWriter = OrderedSettingsWriter(CoroutineScope(SupervisorJob() + Dispatchers.IO))
	/**
	 * Per-owner copy of the flags and stops from the most recent persist call, stored before the
	 * disk write finishes. bind prefers it to the preferences, so switching back to an owner sees
	 * changes whose write is still pending or has failed.
	 */
	private val settingsSnapshots = mutableMapOf<String, SettingsSnapshot>()
	/**
	 * settingsReady gates reconcile, runs, navigationCanRun and backgroundNeeded. settingsWrite is
	 * the newest save, and only its result may change the observable state.
	 */
	internal var settingsReady = false; internal var settingsWrite: Deferred<Boolean>? = null
		private set
	var settingsSaving by mutableStateOf(false)
		internal set
	var settingsError by mutableStateOf<String?>(null)
		internal set
	/**
	 * One entry per owner while a routing consent write is pending. The writer removes its entry
	 * only if it still holds its own deferred.
	 */
	internal val routingConsentWrites = mutableMapOf<String, Deferred<Boolean>>()
	/**
	 * Cached routing consent per owner. writeRoutingConsent sets it to false before queuing the
	 * write, so a read during the write returns false.
	 */
	internal val confirmedRoutingConsent = mutableMapOf<String, Boolean>()
	/**
	 * owner maps a blank identity to "guest". bind compares accountKey and returns early when the
	 * same account is bound again.
	 */
	internal val network = Mutex(); internal var identity = ""; internal var accountKey = ""
	var screenVisible by mutableStateOf(false)
		private set
	var navigationActive by mutableStateOf(false)
		private set
	/**
	 * Only true while navigation is active, because setNavigation ands it with active.
	 */
	private var navigationBackground = false
	/**
	 * Keyed "owner-key", the same string used as the preference name in navigation-consent-v1.
	 */
	internal val navigationConsentValues = mutableMapOf<String, Boolean>()
	internal val navigationConsentWrites = mutableMapOf<String, Deferred<Boolean>>()
	var navigationTick: (() -> Unit)? = null
	var navigationStop: (() -> Unit)? = null
	/**
	 * serviceStarting blocks a second start request between startForegroundService and the
	 * serviceStarted callback.
	 */
	var serviceRunning = false; private var serviceStarting = false
	/**
	 * bgFailed stops reconcile from starting the service again until visible(true) clears it.
	 * notificationText is the description the running service was last refreshed with.
	 */
	private var bgFailed = false; private var notificationText = ""; internal var consentRevision = 1L
	/**
	 * Feed IDs still to be stopped on the server. An entry prefixed "delete:" asks for deletion
	 * instead, and controls removes the prefix to form the path. The set is persisted per owner so
	 * it survives a restart.
	 */
	internal var pendingStops = mutableSetOf<String>()
	/**
	 * True when flags changed since the last server sync. It is only ever set from signedIn, so a
	 * guest never has pending flag sync.
	 */
	private var controlDirty = false
	internal var account: AccountViewModel? = null
	internal var activeLiveId: String? = null
	internal var liveAudience = ""; internal var lastLive = 0L
	/**
	 * lastRecord is the time of the last stored recording point and drives the 10 s spacing.
	 * watching is true while listener is registered with at least one provider.
	 */
	private var lastRecord = 0L; internal var uploadPoints: List<JSONObject> = emptyList(); private var watching = false; internal var upload: JSONObject? = null
	/**
	 * Passed to runOperation when an operation starts. queueUpload resets it from the stored
	 * upload entry.
	 */
	internal var uploadOffset = 0
	var flags by mutableStateOf<Map<String, Boolean>>(emptyMap())
		private set
	var fix by mutableStateOf<GeoFix?>(null)
		internal set
	var message by mutableStateOf<String?>(null)
		internal set
	var status by mutableStateOf("Геолокация выключена")
		private set
	var transmission by mutableStateOf<String?>(null)
		internal set
	var recording by mutableStateOf<String?>(null)
		private set
	var zonesRunning by mutableStateOf(false)
		private set
	var zones by mutableStateOf(listOf<JSONObject>())
		private set
	var events by mutableStateOf(listOf<JSONObject>())
		private set
	var tracks by mutableStateOf(listOf<JSONObject>())
		private set
	var busy by mutableStateOf(false)
		internal set
	var pendingControl by mutableStateOf(false)
		private set
	var follow by mutableStateOf(false)
		internal set
	var clock by mutableStateOf(System.currentTimeMillis())
		internal set
	/**
	 * Deadlines in wall-clock milliseconds for the one-shot requests. While the screen is visible
	 * and the time is before them, reconcile keeps the listener registered.
	 */
	private var shotUntil = 0L
	/**
	 * Per-zone-ID detection state. It is cleared when zones start or stop, and one entry is
	 * dropped when its zone is toggled or deleted.
	 */
	private val zoneStates = mutableMapOf<String, ZoneState>()
	private var routingShotUntil = 0L
	var routingStop: (() -> Unit)? = null
	internal var liveUntil = 0L
/**
 * The running server operation. Turning off upload, live or point cancels it and clears busy so a
 * new one can start.
 */
private var ioJob: Job? = null
// Accepts fresh, accurate fixes and feeds recording, zones and live sharing from them.
private val listener = object : LocationListener {
		// Ignores readings while not watching or without permission. Otherwise it accepts a
		// reading, runs recording and zones, and may send live data.
		override fun onLocationChanged(location: Location) {
			// Age is measured on the monotonic clock: 90 000 ms passes, while 130 000 ms or a
			// negative age is dropped. Readings without positive accuracy, with non-finite
			// coordinates, or older in wall time than the current fix are also dropped.
			if (!watching || !permission()) return; val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000; if (age !in 0..120_000 || !location.hasAccuracy() || location.accuracy <= 0 || !location.latitude.isFinite() || !location.longitude.isFinite() || fix?.let { location.time < it.time } == true) return
			// The monotonic timestamp is moved back by the age so that freshness counts from
			// capture time. Bearing is kept only with a speed above 1 m/s, since the heading is
			// not meaningful below that.
			val current = GeoFix(UUID.randomUUID().toString(), location.latitude, location.longitude, location.accuracy.toDouble(), location.time, SystemClock.elapsedRealtime() - age, if (location.hasBearing() && location.hasSpeed() && location.speed > 1) location.bearing.toDouble() else null)
			fix = current
			try {
				// Stores at most one point per 10 s of reading time. For example, readings at 0 s,
				// 5 s and 12 s store 0 s and 12 s.
				if (recording != null && runs("record", "bg_record") && current.time - lastRecord >= 10_000) {
					val recordingId = recording!!
					// Reaching 10 000 stored points ends the recording instead of storing more.
					if (store.count(owner, "p:$recordingId") >= 10_000) { stopTrack(); message = "Запись завершена: достигнут лимит 10000 измерений." }
					else { store.put(owner, current.id, "p:$recordingId", current.json()); lastRecord = current.time }
				}
				// Zones are checked only while they run and their mode is allowed for the current
				// visibility.
				if (zonesRunning && runs("zones", "bg_zones")) checkZones(current)
			} catch (_: Exception) { stopTrack(); stopZones(); message = "Ошибка хранения: запись и зоны остановлены." }
			// reconcile is a separate statement and runs for every accepted reading, so the status
			// text tracks freshness. flush runs only for live sharing, with the same 10 s spacing.
			if (activeLiveId != null && runs("live", "bg_live") && current.time - lastLive >= 10_000) flush(); reconcile()
		}
		@Deprecated("Legacy callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
		// Drops every registration and the position. reconcile then registers again with the
		// providers that are still enabled.
		override fun onProviderDisabled(provider: String) { stopWatch(); fix = null; reconcile() }
		// reconcile only registers providers that are enabled, so dropping the registrations lets
		// the newly enabled one be included.
		override fun onProviderEnabled(provider: String) { stopWatch(); reconcile() }
	}
	private data class SettingsSnapshot(val flags: Map<String, Boolean>, val stops: Set<String>)
	/**
	 * inside is null while the zone state is unknown. since is when the current state began, and
	 * last is the time of the last reading checked against this zone.
	 */
	private data class ZoneState(var inside: Boolean? = null, var since: Long = 0, var dwellSent: Boolean = false, var last: Long = 0)

	/**
	 * The update interval is fixed at registration, 1 s during navigation and 5 s otherwise, so a
	 * change of active drops the listener and reconcile registers it again at the new interval.
	 */
	fun setNavigation(active: Boolean, background: Boolean) {
		val wasActive = navigationActive
		navigationActive = active
		navigationBackground = active && background
		if (wasActive != active) stopWatch()
		reconcile()
	}
	/**
	 * Navigation runs in the foreground, or in the background only with the service up and
	 * notifications permitted.
	 */
	fun navigationCanRun() = settingsReady && permission() &&
		(screenVisible || navigationBackground && serviceRunning && notificationPermission())
	/**
	 * Reads the preference once per slot and then serves the cached value.
	 */
	fun readNavigationConsent(forOwner: String, key: String) = navigationConsentValues.getOrPut("$forOwner-$key") {
		app.getSharedPreferences("navigation-consent-v1", Context.MODE_PRIVATE).getBoolean("$forOwner-$key", false)
	}
	/**
	 * The cached value is set to false while the write is pending. The launched coroutine passes
	 * the deferred to the overload and clears the pending entry only if no newer write has
	 * replaced it.
	 */
	fun writeNavigationConsent(forOwner: String, key: String, value: Boolean): Deferred<Boolean> {
		val slot = "$forOwner-$key"
		val preferences = app.getSharedPreferences("navigation-consent-v1", Context.MODE_PRIVATE)
		navigationConsentValues[slot] = false
		val deferred = settingsWriter.enqueue { preferences.edit().putBoolean(slot, value).commit() }
		navigationConsentWrites[slot] = deferred
		scope.launch {
			try { writeNavigationConsent(deferred, slot, value) } finally {
				if (navigationConsentWrites[slot] === deferred) navigationConsentWrites.remove(slot)
			}
		}
		return deferred
	}
	/**
	 * Used as the key prefix for every store and preference entry, so each account and the guest
	 * have separate data.
	 */
	internal val owner get() = identity.ifBlank { "guest" }
	private fun setOwner(value: String) { identity = value }
	private val preferences get() = app.getSharedPreferences("geo-controls-v1", Context.MODE_PRIVATE)
	val deviceId get() = storedDeviceId
	/**
	 * signedIn needs a non-guest identity and a verified account. ready() is true once initialize
	 * has set app.
	 */
	fun allowed(k: String) = flags[k] == true; val signedIn get() = identity != "guest" && account?.verified == true; fun ready() = ::app.isInitialized
	fun initialize(application: Application) {
		// A second call returns at once, so the store, the device ID and the ticker are created
		// only once.
		if (ready()) return; app = application; store = GeoStore(app); lm = app.getSystemService(LocationManager::class.java)
		storedDeviceId = preferences.getString("device", null) ?: UUID.randomUUID().toString()
		ticker = scope.launch { runTicker(this) }
	}
	/**
	 * The account reference is always updated, but the reset below runs only for a new key: it
	 * stops navigation, processes and the current operation before switching owner.
	 */
	fun bind(value: AccountViewModel, key: String) {
		account = value; if (accountKey == key) return; navigationStop?.invoke(); stopProcesses(); ioJob?.cancel(); busy = false
		// The owner becomes the profile ID only for a saved account with a profile; otherwise it
		// is "guest".
		accountKey = key; setOwner(if (value.hasSavedAccount && value.profile != null) value.profile!!.id else "guest")
		fix = null; message = null; upload = null; uploadPoints = emptyList(); follow = false
		val cached = settingsSnapshots[owner]
		// Read from disk only when no in-memory snapshot exists for this owner.
		val saved = if (cached == null) JSONObject(preferences.getString("flags-$owner", "{}")!!) else null
		// Keys missing from the saved JSON default to false. For example, {"own":true} enables
		// only own.
		flags = cached?.flags ?: flagNames.keys.associateWith { saved!!.optBoolean(it, false) }
		pendingStops = (cached?.stops ?: preferences.getStringSet("stops-$owner", emptySet())!!).toMutableSet()
		// A signed-in bind always marks the flags for another server sync. validate makes
		// settingsReady false, so nothing collects positions until this save completes.
		controlDirty = signedIn; pendingControl = controlDirty || pendingStops.isNotEmpty(); persist(validate = true)
		loadLocal(); reconcile(); flush()
	}

	/**
	 * Every value is captured before queuing, so later changes do not alter this write. The
	 * snapshot cache is updated at once, whatever the write's outcome.
	 */
	internal fun persist(validate: Boolean = false) {
		val currentOwner = owner
		val encodedFlags = JSONObject(flags).toString()
		val stopSnapshot = pendingStops.toSet()
		val dirtySnapshot = controlDirty
		settingsSnapshots[currentOwner] = SettingsSnapshot(flags.toMap(), stopSnapshot)
		val settings = preferences
		val device = deviceId
		// Only validating saves pause location work. Other saves leave the current readiness until
		// they complete.
		if (validate) settingsReady = false
		settingsSaving = true
		settingsError = null
		val write = settingsWriter.enqueue {
			settings.edit().putString("device", device).putString("flags-$currentOwner", encodedFlags)
				.putStringSet("stops-$currentOwner", stopSnapshot).putBoolean("dirty-$currentOwner", dirtySnapshot)
				.commit()
		}
		// Replacing settingsWrite makes earlier pending saves ignore their own results.
		settingsWrite = write
		pendingControl = controlDirty || pendingStops.isNotEmpty()
		scope.launch {
			try {
				val saved = write.await()

				// A newer save owns the observable state. Ignore this result entirely.
				if (write !== settingsWrite) return@launch
				settingsSaving = false
				// A save for a previous owner must not mark the newly bound owner ready or failed.
				if (owner != currentOwner) return@launch
				// A failed save keeps everything paused and leaves retrySettings to try again.
				if (!saved) {
					settingsReady = false
					pendingControl = controlDirty || pendingStops.isNotEmpty()
					settingsError = "Настройки не сохранены на телефоне. Повторите сохранение в разделе геолокации."
					reconcile()
					return@launch
				}
				settingsError = null
				settingsReady = true
				reconcile()
				flush()
			} finally {
				// If completion is cancelled, leave its progress state to the current write.
				if (write === settingsWrite) settingsSaving = false
			}
		}
	}

	/**
	 * Saves again with validation, then refreshes watching and pending server work.
	 */
	fun retrySettings() { persist(validate = true); reconcile(); flush() }

	/**
	 * If a newer save replaces the awaited one while waiting, it waits on the newer one. It throws
	 * AccountProblem 503 when the newest save failed, and IllegalStateException before the first
	 * persist.
	 */
	internal suspend fun awaitSettings() {
		while (true) {
			val write = settingsWrite ?: throw IllegalStateException("Settings are not initialized")
			val saved = write.await()
			if (write !== settingsWrite) continue
			if (!saved) throw AccountProblem(503, "Настройки не сохранены на телефоне. Повторите сохранение в разделе геолокации.")
			return
		}
	}

	/**
	 * Same pattern as the navigation consent write: the cache reads false while pending, and the
	 * pending-map entry is removed only by the write that owns it.
	 */
	fun writeRoutingConsent(forOwner: String, value: Boolean): Deferred<Boolean> {
		val preferences = app.getSharedPreferences("routing-consent-v1", Context.MODE_PRIVATE)
		confirmedRoutingConsent[forOwner] = false
		val deferred = settingsWriter.enqueue { preferences.edit().putBoolean("allow-$forOwner", value).commit() }
		routingConsentWrites[forOwner] = deferred
		scope.launch {
			try {
				writeRoutingConsent(deferred, forOwner, value)
			} finally { if (routingConsentWrites[forOwner] === deferred) routingConsentWrites.remove(forOwner) }
		}
		return deferred
	}

	fun routingConsent(forOwner: String) = confirmedRoutingConsent.getOrPut(forOwner) {
		app.getSharedPreferences("routing-consent-v1", Context.MODE_PRIVATE).getBoolean("allow-$forOwner", false)
	}
	/**
	 * Prunes the store before listing. At most the last 100 events are kept in memory. A storage
	 * failure only sets a message.
	 */
	private fun loadLocal() {
		try { store.prune(owner); tracks = store.list(owner, "track"); zones = store.list(owner, "zone"); events = store.list(owner, "event").takeLast(100) }
		catch (_: Exception) { message = "Локальное хранилище геоданных недоступно. Запись не запущена." }
	}

	/**
	 * Becoming visible clears bgFailed, so reconcile may try to start the service again.
	 */
	fun visible(value: Boolean) { screenVisible = value; if (value) bgFailed = false; reconcile() }
	/**
	 * Either fine or coarse location is enough. The fine grant only decides whether GPS is used.
	 */
	fun permission() = ready() && (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	/**
	 * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
	 * granted.
	 */
	fun notificationPermission() = Build.VERSION.SDK_INT < 33 || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

	/**
	 * Turning a flag off also stops what depends on it: upload clears the queued upload and its
	 * stored entries, live stops the feed, and record and zones stop locally. Turning a flag on
	 * only saves it.
	 */
	fun setFlag(k: String, value: Boolean) { if (!flagNames.containsKey(k)) return; flags = flags + (k to value); controlDirty = signedIn; if (!value) when (k) { "record" -> stopTrack(); "upload" -> { upload = null; uploadPoints = emptyList(); store.removeKind(owner, "upload"); ioJob?.cancel(); busy = false }; "own" -> follow = false; "live" -> { stopLive(); ioJob?.cancel(); busy = false }; "point" -> { ioJob?.cancel(); busy = false }; "zones" -> zonesRunning = false }; persist(validate = true); reconcile(); flush() }
	fun changeFollow(value: Boolean) { follow = value && allowed("own") }
	/**
	 * Opens a 30 s window in which a visible screen keeps the listener registered for routing.
	 */
	fun requestRoutingFix() { routingShotUntil = System.currentTimeMillis() + 30_000; reconcile() }
	fun stopRoutingFix() { routingShotUntil = 0; reconcile() }
	fun requestFix() { shotUntil = System.currentTimeMillis() + 30_000; reconcile() }
	/**
	 * Queues the false consent and stops routing at once. The overload then waits on the write.
	 */
	private fun revokeRoutingConsent() {
		val currentOwner = owner
		val write = writeRoutingConsent(currentOwner, false)
		routingStop?.invoke()
		scope.launch { revokeRoutingConsent(write, currentOwner) }
	}
	/**
	 * Unlike sessionEnded, this also deletes stored upload entries, marks flags for server sync
	 * and flushes. Its persist does not validate, so settingsReady is not reset first.
	 */
	fun stopAll() { if (!ready()) return; revokeRoutingConsent(); flags = flagNames.keys.associateWith { false }; stopProcesses(); store.removeKind(owner, "upload"); upload = null; uploadPoints = emptyList(); ioJob?.cancel(); busy = false; controlDirty = signedIn; fix = null; follow = false; persist(); reconcile(); flush(); message = "Локальная геолокация выключена. Сохранённые записи удаляются отдельно." }
	/**
	 * Saves with validation and does not flush, so nothing is sent to the server after the session
	 * ends.
	 */
	fun sessionEnded() { if (!ready()) return; revokeRoutingConsent(); flags = flagNames.keys.associateWith { false }; stopProcesses(); upload = null; uploadPoints = emptyList(); ioJob?.cancel(); busy = false; fix = null; follow = false; persist(validate = true); reconcile() }
	private fun stopProcesses() { stopLive(); stopTrack(); zonesRunning = false; shotUntil = 0L; routingShotUntil = 0L; stopWatch(); stopGeoService() }
	private fun stopGeoService() { if (ready()) app.stopService(Intent(app, GeoService::class.java)) }
	/**
	 * The stopped feed ID is queued and persisted so the server stop survives a restart. flush
	 * sends it.
	 */
	fun stopLive() { if (activeLiveId != null) { pendingStops.add(activeLiveId!!); activeLiveId = null; transmission = null; persist(); flush() }; reconcile() }
	fun stopTrack() { recording = null; lastRecord = 0; reconcile() }
	/**
	 * At most 50 tracks per owner. A blank name becomes the default name, and names are cut to 80
	 * characters.
	 */
	fun startTrack(name: String) { if (!allowed("record")) { message = "Сначала разрешите запись пути в настройках."; return }; if (tracks.size >= 50) { message = "Удалите старые записи: лимит 50 на телефоне."; return }; val id = UUID.randomUUID().toString(); val value = JSONObject().put("id", id).put("name", name.ifBlank { "Мой путь" }.take(80)).put("created", System.currentTimeMillis()); try { store.put(owner, id, "track", value); recording = id; loadLocal(); reconcile() } catch (e: Exception) { message = "Не удалось создать локальную запись." } }
	fun trackPoints(id: String) = store.list(owner, "p:$id").sortedBy { it.getLong("time") }
	/**
	 * Removes any upload entries that point at the track, then its points, then the track record
	 * itself.
	 */
	fun deleteTrack(id: String) { if (recording == id) stopTrack(); if (upload?.optString("local_id") == id) { upload = null; uploadPoints = emptyList(); ioJob?.cancel(); busy = false }; store.list(owner, "upload").filter { it.getString("local_id") == id }.forEach { store.remove(owner, it.getString("id")) }; store.removeKind(owner, "p:$id"); store.remove(owner, id); loadLocal() }
	/**
	 * require throws IllegalArgumentException for out-of-range input. Dwell is stored in
	 * milliseconds: 5 minutes becomes 300 000.
	 */
	fun saveZone(name: String, lat: Double, lon: Double, radius: Double, dwellMinutes: Int) { if (zones.size >= 20) { message = "До 20 зон на устройстве."; return }; require(lat in -85.0..85.0 && lon in -180.0..180.0 && radius in 100.0..10_000.0 && dwellMinutes in 1..120); val id = UUID.randomUUID().toString(); store.put(owner, id, "zone", JSONObject().put("id", id).put("name", name.take(80)).put("latitude", lat).put("longitude", lon).put("radius", radius).put("dwell", dwellMinutes * 60_000L).put("enabled", true)); loadLocal() }
	/**
	 * The zone JSON is copied through toString so the list element is not changed in place. Its
	 * detection state is reset.
	 */
	fun toggleZone(id: String, value: Boolean) { zones.firstOrNull { it.getString("id") == id }?.let { val updated = JSONObject(it.toString()).put("enabled", value); zoneStates.remove(id); store.put(owner, id, "zone", updated); loadLocal() }; reconcile() }
	fun deleteZone(id: String) { store.remove(owner, id); zoneStates.remove(id); loadLocal(); reconcile() }
	fun startZones() { if (!allowed("zones")) { message = "Разрешите наблюдение зон в настройках."; return }; zonesRunning = true; zoneStates.clear(); reconcile() }
	fun stopZones() { zonesRunning = false; zoneStates.clear(); reconcile() }
	fun clearEvents() { store.removeKind(owner, "event"); loadLocal() }
	/**
	 * Each event is stored and kept among the last 100. A notification is shown only with the flag
	 * and the permission; creating a channel with an existing ID leaves the channel in place. The
	 * notification ID comes from the event ID's hash.
	 */
	private fun zoneEvent(z: JSONObject, f: GeoFix, kind: String) { val id = UUID.randomUUID().toString(); val e = JSONObject().put("id", id).put("zone", z.getString("name")).put("kind", kind).put("time", f.time).put("point", f.json()); store.put(owner, id, "event", e); events = (events + e).takeLast(100); if (allowed("zone_notifications") && notificationPermission()) { app.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("geo-zones", "События геозон", NotificationManager.IMPORTANCE_DEFAULT)); app.getSystemService(NotificationManager::class.java).notify(id.hashCode(), Notification.Builder(app, "geo-zones").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("Mapk · ${z.getString("name")}").setContentText(kind).setAutoCancel(true).build()) } }
	/**
	 * With radius 200 and accuracy 30, distance 150 gives inside (180 < 200), 240 gives outside
	 * (210 > 200), and 190 is undecided, so the zone is skipped. A gap over 180 s resets the
	 * state, so the first definite state after it raises no entry or exit event. Dwell fires once
	 * after the dwell time inside.
	 */
	private fun checkZones(f: GeoFix) { zones.filter { it.optBoolean("enabled") }.forEach { z -> val id = z.getString("id"); val s = zoneStates.getOrPut(id) { ZoneState() }; if (f.time - s.last > 180_000) { s.inside = null; s.dwellSent = false }; s.last = f.time; val distance = distance(f.latitude, f.longitude, z.getDouble("latitude"), z.getDouble("longitude")); val radius = z.getDouble("radius"); val value = if (f.accuracy + distance < radius) true else if (distance - f.accuracy > radius) false else null ?: return@forEach; if (s.inside != value) { val old = s.inside; s.inside = value; s.since = f.time; s.dwellSent = false; if (old != null) zoneEvent(z, f, if (value) "Вход в зону" else "Выход из зоны") }; if (value && !s.dwellSent && f.time - s.since >= z.getLong("dwell")) { s.dwellSent = true; zoneEvent(z, f, "Пребывание в зоне") } } }
	/**
	 * Ellipsoidal distance in metres from Location.distanceBetween.
	 */
	fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double) = FloatArray(1).also { Location.distanceBetween(lat1, lon1, lat2, lon2, it) }[0].toDouble()
	/**
	 * True when any background-capable activity runs with both its flag and its background flag
	 * allowed, and settings, location and notification permissions allow it.
	 */
	fun backgroundNeeded() = ready() && settingsReady && permission() && notificationPermission() && (
		(navigationActive && navigationBackground) ||
		(activeLiveId != null && allowed("bg_live") && allowed("live")) ||
		(recording != null && allowed("bg_record") && allowed("record")) ||
		(zonesRunning && allowed("bg_zones") && allowed("zones")))
	/**
	 * Text for the service notification. It is empty when nothing applies.
	 */
	fun backgroundDescription() = listOfNotNull(if (navigationActive && navigationBackground) "Навигация" else null, if (activeLiveId != null && allowed("bg_live")) "Передача позиции" else null, if (recording != null && allowed("bg_record")) "Запись пути" else null, if (zonesRunning && allowed("bg_zones")) "Наблюдение зон" else null).joinToString(" · ")
	fun serviceStarted() { serviceStarting = false; serviceRunning = true; reconcile() }
	fun serviceStopped() { serviceStarting = false; serviceRunning = false }
	/**
	 * Sets bgFailed so no new start is tried until the screen is visible again, and records the
	 * error in local diagnostics.
	 */
	fun serviceFailed(error: RuntimeException) { serviceStarting = false; serviceRunning = false; bgFailed = true; LocalDiagnostics.record(app, "geo-service", error); message = "Фоновая геолокация не запущена. Вернитесь в приложение и проверьте разрешения Android."; reconcile() }
	/**
	 * A mode runs in the foreground when its flag is allowed. Off screen it also needs its
	 * background flag, the running service and notification permission.
	 */
	internal fun runs(mode: String, bg: String) = settingsReady && permission() && allowed(mode) && (screenVisible || allowed(bg) && serviceRunning && notificationPermission())
	/**
	 * Central state check, called after almost every change. It manages the service, the listener
	 * registration and the status text.
	 */
	internal fun reconcile() {
		if (!ready()) return
		// Until the settings are saved, nothing collects positions.
		if (!settingsReady) { stopWatch(); stopGeoService(); status = if (settingsError != null) "Геолокация приостановлена: настройки не сохранены" else "Сохраняем настройки геолокации…"; return }
		// If the description changed while the service runs, startService delivers the new text to
		// the running service.
		val needBackground = backgroundNeeded()
		// Refresh the running service's notification when its description changes.
		if (serviceRunning && needBackground && notificationText != backgroundDescription()) { notificationText = backgroundDescription(); try { app.startService(Intent(app, GeoService::class.java)) } catch (_: Exception) { bgFailed = true } }
		// A new foreground service is started only while the screen is visible.
		if (!needBackground) { if (serviceRunning) stopGeoService() }
		else if (screenVisible && !serviceRunning && !serviceStarting && !bgFailed) {
			// Prevents a second start before serviceStarted() is called.
			serviceStarting = true
			// A RuntimeException here, such as a refused background start, goes to serviceFailed.
			try { app.startForegroundService(Intent(app, GeoService::class.java)) }
			catch (error: RuntimeException) { serviceFailed(error) }
		}
		// The listener is needed for navigation, the visible own marker, an open one-shot window,
		// or any live, recording or zone mode that runs.
		val navigationNeeded = navigationActive && navigationCanRun()
		if (navigationNeeded || screenVisible && allowed("own") || (screenVisible && (System.currentTimeMillis() < shotUntil || System.currentTimeMillis() < routingShotUntil)) || activeLiveId != null && runs("live", "bg_live") || recording != null && runs("record", "bg_record") || zonesRunning && runs("zones", "bg_zones")) {
			if (!permission()) { stopWatch(); fix = null; status = "Нет системного разрешения на геопозицию"; return }
			if (!watching) try {
				val fine = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				// GPS is requested only with the fine grant, and the network provider always. Each
				// present and enabled provider is registered with no distance threshold, and
				// watching is true if at least one was registered.
				watching = listOfNotNull("gps".takeIf { fine }, "network").count {
					it in lm.allProviders && lm.isProviderEnabled(it).also { enabled ->
						if (enabled) lm.requestLocationUpdates(it, if (navigationActive) 1_000L else 5_000L, 0f, listener, Looper.getMainLooper())
					}
				} > 0
			} catch (_: SecurityException) { watching = false }
			// With a fresh position the status lists the active uses; otherwise it says the
			// position is still being found.
			status = if (!watching) "Геолокация телефона выключена или источник недоступен" else fix?.takeIf { it.fresh() }?.let { buildList { if (screenVisible && allowed("own")) add("Положение на карте"); if (activeLiveId != null && runs("live", "bg_live")) add("Трансляция"); if (recording != null && runs("record", "bg_record")) add("Запись только на телефоне"); if (zonesRunning && runs("zones", "bg_zones")) add("Зоны на телефоне") }.ifEmpty { listOf("Позиция получена") }.joinToString(" · ") } ?: "Определяем положение…"
		} else { stopWatch(); status = if (activeLiveId == null && recording == null && !zonesRunning) "Геолокация не запущена" else "Приостановлено: приложение свёрнуто" }
	}
	/**
	 * Errors from removeUpdates are ignored so that watching is always reset.
	 */
	private fun stopWatch() { if (ready() && watching) { try { lm.removeUpdates(listener) } catch (_: Exception) {}; watching = false } }

	/**
	 * account must have been set by bind, or this throws.
	 */
	internal suspend fun request(path: String, method: String = "GET", data: JSONObject? = null): JSONObject = account!!.objectRequest(path, method, data)

	/**
	 * Only runs for a signed-in user, after the current settings save succeeds. Each queued stop
	 * is sent, and a stop that fails for a reason other than 404 or 410 aborts the sync and stays
	 * queued for the next flush.
	 */
	internal suspend fun controls() {
		if (!signedIn) return
		awaitSettings()
		for (stop in pendingStops.toList()) {
			val feed = stop.removePrefix("delete:")
			try {
				request("geo/feeds/$feed", "POST", JSONObject().put("action", if (stop.startsWith("delete:")) "delete" else "stop"))
				pendingStops.remove(stop)
			} catch (problem: AccountProblem) {
				// A feed that is already gone counts as stopped.
				if (problem.status !in listOf(404, 410)) throw problem
				pendingStops.remove(stop)
			}
		}
		// Saves the shortened stop list before the flags are sent.
		persist()
		if (controlDirty) {
			val sent = flags.toMap()
			val device = request("geo/devices/$deviceId")
			// The revision just read is sent as expected_revision, so the server can reject the
			// update if the device changed in between.
			val saved = request("geo/devices/$deviceId", "PUT", JSONObject().put("expected_revision", device.getLong("revision")).put("text_version", 1).put("flags", JSONObject(sent)))
			consentRevision = saved.getLong("revision")
			// If the flags changed during the request, they stay dirty for the next sync.
			controlDirty = flags != sent
			persist()
		}
		awaitSettings()
	}

	/**
	 * Starts at most one operation at a time. The account key and upload offset are captured at
	 * launch.
	 */
	private fun operation(block: suspend () -> Unit) {
		if (!busy && signedIn) {
			busy = true
			message = null
			val key = accountKey
			ioJob = scope.launch { runOperation(key, uploadOffset, block) }
			return
		}
		if (!signedIn) message = "Для передачи или сохранения на сервере войдите в аккаунт."
	}

	/**
	 * Returns without starting work when nothing is queued and no live point is due. A live point
	 * is due with a fresh position, 10 s after the last one, and with live allowed to run.
	 */
	fun flush() {
		if (!signedIn || busy) return
		val currentFix = fix
		val liveId = activeLiveId
		if (!controlDirty && pendingStops.isEmpty() && upload == null) {
			if (liveId == null) return
			if (currentFix == null || !currentFix.fresh()) return
			if (currentFix.time - lastLive < 10_000 || !runs("live", "bg_live")) return
		}
		// runOperation sends the controls first; the 10 s spacing is checked again after them.
		operation { sendFeedPoints(liveId, currentFix?.takeIf { it.time - lastLive >= 10_000 }) }
	}

	/**
	 * Needs the mode allowed, location permission and a fresh position. The new ID is created
	 * here, before the operation starts.
	 */
	fun share(kind: String, title: String, minutes: Int, grants: JSONArray, audience: String) {
		if (!allowed(kind) || !permission()) { message = "Разрешите этот режим и доступ Android к геопозиции."; return }
		val current = fix
		if (current == null || !current.fresh()) { message = "Сначала получите свежую позицию."; return }
		val id = UUID.randomUUID().toString()
		operation { shareGeoFix(kind, id, title, minutes, grants, current, audience) }
	}

	/**
	 * Reuses the stored entry for this track, so an interrupted upload resumes at its saved
	 * offset.
	 */
	fun queueUpload(track: JSONObject) {
		if (!allowed("upload")) { message = "Разрешите сохранение на сервере."; return }
		val points = trackPoints(track.getString("id"))
		if (points.isEmpty()) { message = "В записи пока нет измерений."; return }
		val current = store.list(owner, "upload").firstOrNull { it.getString("local_id") == track.getString("id") }
			?: JSONObject().put("id", UUID.randomUUID().toString()).put("local_id", track.getString("id")).put("name", track.getString("name")).put("count", points.size).put("offset", 0)
		upload = current
		// Points recorded after queuing are left out. For example, with a stored count of 120 and
		// a track now holding 150 points, only the first 120 are uploaded.
		uploadPoints = points.take(current.getInt("count"))
		uploadOffset = upload!!.optInt("offset")
		store.put(owner, upload!!.getString("id"), "upload", upload!!)
		flush()
	}

	/**
	 * Null when no upload is queued. Otherwise it shows progress as offset over total points.
	 */
	fun uploadStatus(): String? = if (upload != null) "Загрузка записи: $uploadOffset / ${uploadPoints.size}. Повтор при появлении связи; отменить можно отключением сохранения на сервере." else null
}
