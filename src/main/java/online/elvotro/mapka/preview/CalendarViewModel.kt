/*
 * Holds the calendar screen's Compose state and turns user actions into server requests through
 * the bound AccountViewModel, next to top-level helpers that format statuses, notices and event
 * times. Every request goes through run, which starts one job at a time via busy and reports
 * failures in message. A generation counter, raised by bind and close, lets request discard late
 * responses by throwing cancellation, so no stale data or error reaches a new account or a closed
 * window. The flags opened, inbox, moderation and editing, together with detail, decide what
 * refresh, revalidate and reload fetch.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Any unknown or empty status falls back to the not-registered text.
 */
internal fun calendarStatus(value: String) = when (value) {
  "confirmed" -> "Участие подтверждено"
  "pending" -> "Ожидает подтверждения"
  "waiting" -> "Лист ожидания"
  "cancelled" -> "Участие отменено"
  "rejected" -> "Заявка отклонена"
  "expired" -> "Срок согласия истёк"
  "reconfirm" -> "Нужно согласие на перенос"
  else -> "Вы не записаны"
}

/**
 * Unknown kinds, including unavailable, fall back to the last text.
 */
internal fun calendarNotice(value: String) = when (value) {
  "application" -> "Новая заявка на участие"
  "published" -> "Публикация одобрена"
  "reminder" -> "Скоро начало события"
  "consent_due" -> "Скоро истекает срок согласия на перенос. Откройте событие."
  "moved" -> "Событие перенесено. Проверьте условия и подтвердите согласие."
  "event_cancelled" -> "Событие отменено"
  "cancelled" -> "Участие отменено"
  "confirmed" -> "Участие подтверждено"
  "expired" -> "Срок повторного согласия истёк, место освобождено"
  "rejected" -> "Заявка или публикация возвращена"
  else -> "Событие больше недоступно"
}

/**
 * All-day events store plain dates; timed ones store instants, which are converted to a date in
 * the event's own timezone rather than the device's. Missing or malformed keys throw.
 */
internal fun JSONObject.calendarDate(key: String) = if (optBoolean("all_day")) {
  LocalDate.parse(getString(key))
} else {
  Instant.parse(getString(key))
    .atZone(ZoneId.of(getString("timezone")))
    .toLocalDate()
}

/**
 * Checks overlap with the device-local day, end excluded: an all-day event ending on the 5th does
 * not show on the 5th, while a timed event from 23:30 to 00:30 shows on both days. Any parse error
 * gives false.
 */
internal fun JSONObject.onCalendarDay(day: LocalDate) = runCatching {
  if (optBoolean("all_day")) {
    day >= calendarDate("start") && day < calendarDate("end")
  } else {
    val zone = ZoneId.systemDefault()
    val start = OffsetDateTime.parse(getString("start")).toInstant()
    val end = OffsetDateTime.parse(getString("end")).toInstant()
    start < day.plusDays(1).atStartOfDay(zone).toInstant() &&
      end > day.atStartOfDay(zone).toInstant()
  }
}.getOrDefault(false)

/**
 * Both ends are shown in the event's timezone; any missing or malformed field yields the fallback
 * text instead of an exception.
 */
internal fun calendarTime(e: JSONObject) = try {
  val zone = ZoneId.of(e.getString("timezone"))
  val moment = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
  if (e.optBoolean("all_day")) {
    // The all-day end date is exclusive.
    val last = LocalDate.parse(e.getString("end")).minusDays(1)
    "${e.getString("start")} — $last · весь день · $zone"
  } else {
    val start = OffsetDateTime.parse(e.getString("start")).atZoneSameInstant(zone)
    val end = OffsetDateTime.parse(e.getString("end")).atZoneSameInstant(zone)
    "${start.format(moment)} — ${end.format(moment)} · $zone"
  }
} catch (ex: Exception) { "Время недоступно" }

/**
 * Календарь получает учётную запись через bind; смена авторизации немедленно
 * аннулирует устаревший запрос.
 */
internal class CalendarViewModel : ViewModel() {
    /**
     * Set only by bind; run and signedIn check isInitialized before it is used.
     */
    private lateinit var account: AccountViewModel
    /**
     * Raised by bind and close; run and request compare it with the value captured at start to
     * ignore completions from an older session.
     */
    private var generation = 0
    private var job: Job? = null
    var opened by mutableStateOf(false)

    /** Объект, выбранный в каталоге, задаёт контекст календаря; null → без привязки к объекту. */
    var relatedObject by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var month by mutableStateOf(YearMonth.now()); private set
    var day by mutableStateOf(LocalDate.now())
    var scope by mutableStateOf("all"); private set
    var rows by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var detail by mutableStateOf<JSONObject?>(null)
        private set
    var categories by mutableStateOf<List<ObjectCategory>>(emptyList())
        private set
    var types by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var groups by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var places by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var people by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var notices by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var editing by mutableStateOf(false)
    /** Журнал уведомлений — самостоятельный режим окна, а не часть карточки события. */
    var inbox by mutableStateOf(false)
    var moderation by mutableStateOf(false)
    /**
     * Paging cursor for the event list; null means there is no further page.
     */
    var next by mutableStateOf<String?>(null)
        private set
    var peopleNext by mutableStateOf<String?>(null)
        private set
    val photoAccount: AccountViewModel
        get() = account
    val signedIn: Boolean
        get() = ::account.isInitialized && account.verified
    val admin: Boolean
        get() = signedIn && account.profile?.admin == true

    /** Любая смена вошедшего пользователя полностью лишает состояние права на действие. */
    fun bind(value: AccountViewModel) {
        // Incremented before cancelling, so anything the cancelled job still completes fails the
        // epoch check.
        generation++
        job?.cancel()
        account = value
        // Cleared here because run refuses to start while busy, and the refresh below must be able
        // to run.
        busy = false
        detail = null
        rows = emptyList()
        people = emptyList()
        notices = emptyList()
        places = emptyList()
        types = emptyList()
        groups = emptyList()
        categories = emptyList()
        editing = false
        inbox = false
        moderation = false
        if (opened) refresh()
    }

    private fun run(block: suspend () -> Unit) {
        // Quietly ignored before bind or while another request runs; callers receive no error.
        if (!::account.isInitialized || busy) return
        val epoch = generation
        busy = true
        message = null
        job = viewModelScope.launch {
            try {
                block()
            } catch (problem: CancellationException) {
                // Это не серверная ошибка: завершающий экран не должен получать ложное
                // сообщение «Нет связи».
                throw problem
            } catch (problem: Exception) {
                // Errors from a superseded session are dropped. AccountProblem text is shown as
                // is, and any other exception gets the generic connection message.
                if (epoch == generation) {
                    message = if (problem is AccountProblem) problem.message
                    else "Нет связи с сервером. Данные могут устареть; действие не подтверждено. Обновите экран."
                }
            } finally {
                // After bind or close a newer request may own busy, and resetting it here would
                // let a second request start alongside it.
                if (epoch == generation) busy = false
            }
        }
    }

    /** Открывает календарь, отфильтрованный по объекту каталога. */
    fun openRelated(id: String) {
        relatedObject = id
        opened = true
        detail = null
        inbox = false
        moderation = false
        editing = false
        refresh()
    }

    /** Открыть общий или конкретный (из каталога) календарный слой. */
    fun open(id: String? = null) {
        relatedObject = null
        opened = true
        inbox = false
        moderation = false
        editing = false
        // load clears the list and detail itself, so the card is fetched instead of the list.
        if (id != null) return load(id)
        detail = null
        refresh()
    }

    /** Закрытие окна уничтожает черновики, ответы и любые поздние завершения запросов. */
    fun close() {
        opened = false
        // Same invalidation as bind, so a late answer cannot refill the closed window.
        generation++
        job?.cancel()
        busy = false
        detail = null
        editing = false
        moderation = false
        people = emptyList()
        rows = emptyList(); notices = emptyList()
    }

    /** Возвращает к списку, не теряя текущую границу каталога и месяц. */
    fun back() {
        inbox = false
        detail = null
        editing = false
        people = emptyList()
        refresh()
    }

    /** Позволяет пользователю явно перейти к другому месяцу. */
    fun shift(delta: Long) {
        // Ignored while busy because run would drop the refresh, leaving the month out of step
        // with the rows.
        if (busy) return
        month = month.plusMonths(delta)
        day = month.atDay(1)
        refresh()
    }

    fun filter(value: String) {
        if (busy) return
        scope = value
        moderation = false
        refresh()
    }

    fun queue() {
        if (busy) return
        moderation = true
        detail = null
        refresh()
    }

    fun refresh(more: Boolean = false) = run {
        val path = if (moderation) "calendar/moderation" else {
            val zone = ZoneId.systemDefault()
            // The window reaches two days past each side of the month in the device zone; for a
            // 31-day month it spans 35 days. Instants are written in UTC ISO form.
            val from = month.atDay(1).minusDays(2).atStartOfDay(zone).toInstant()
            val to = month.plusMonths(1).atDay(1).plusDays(2).atStartOfDay(zone).toInstant()
            val anchor = relatedObject?.let { "&linked_object_id=$it" }.orEmpty()
            "calendar/events?from=$from&to=$to&scope=$scope$anchor"
        }
        // The events path already has a query, so its cursor joins with &, while the moderation
        // path gets ?after=. Without more, the list is replaced by the first page.
        val cursor = if (more && next != null) (if ('?' in path) "&" else "?") + "after=$next" else ""
        val result = request(path + cursor)
        val incoming = objects(result.getJSONArray("events"))
        // distinctBy keeps the first copy of each id, so rows already loaded win over duplicates
        // in the new page.
        rows = if (more) (rows + incoming).distinctBy { it.getString("id") } else incoming
        // optString gives the text null for a JSON null, which is filtered out like a blank value
        // so paging stops.
        next = result.optString("next").takeIf { it.isNotBlank() && it != "null" }
    }

    fun load(id: String) = run {
        // Clearing before the request means a failed load leaves an empty screen rather than the
        // previous card.
        detail = null
        rows = emptyList()
        people = emptyList()
        detail = request("calendar/events/$id").getJSONObject("event")
    }

    /** Быстрая проверка видимости в фоне; отсутствующая карточка не остаётся на экране. */
    fun revalidate() {
        // Skipped while hidden, busy or in the inbox; with no card, the list is refreshed unless
        // the editor is open.
        if (!opened || busy || inbox) return
        val id = detail?.optString("id")
        if (id == null) {
            if (!editing) refresh()
            return
        }
        run {
            try {
                val current = request("calendar/events/$id").getJSONObject("event")
                // While editing, the card behind the draft is kept so the editor is not
                // overwritten.
                if (!editing) detail = current
            } catch (problem: AccountProblem) {
                // 403 здесь тоже трактуется как утрата доступа: видимость события не подтверждена.
                if (problem.status == 404 || problem.status == 403) {
                    editing = false; detail = null; rows = emptyList(); people = emptyList()
                }
                // Rethrown so run still puts the server text into message.
                throw problem
            }
        }
    }

    /** Перезагружает открытую карточку или, если её нет, список. */
    fun reload() {
        val id = detail?.getString("id")
        if (id != null) load(id) else refresh()
    }

    fun startCreate() {
        if (busy) return
        opened = true
        // An editor that is already open is kept as it is.
        if (editing) return
        relatedObject = null
        inbox = false
        moderation = false
        edit(create = true)
    }

    /**
     * Загружает справочники при открытии редактора. Пустой набор групп берётся
     * от сервера как есть.
     */
    fun edit(create: Boolean = false) = run {
        // Creating starts with no card, which also makes save use POST.
        if (create) detail = null
        categories = objects(request("object-categories").getJSONArray("categories")).mapNotNull { ObjectCategory.parse(it) }
        types = objects(request("object-types?geometry_kind=event").getJSONArray("types"))
        groups = request("access-options").optJSONArray("groups")?.let(::objects) ?: emptyList()
        // Место задаётся существующим объектом из собственных и общих; сами события исключаются.
        places = (objects(request("objects?scope=mine").getJSONArray("objects")) +
            objects(request("objects?scope=shared").getJSONArray("objects")))
            .filter { it.optString("geometry_kind") != "event" }.distinctBy { it.getString("id") }
        // Reached only after all the requests above succeed; any failure leaves editing unchanged
        // and shows the error.
        editing = true
    }
    fun save(payload: JSONObject) = run {
        val id = detail?.getString("id")
        // No card means a new event sent by POST; otherwise the shown event is changed by PATCH at
        // its id.
        val result = request("calendar/events${id?.let { "/$it" } ?: ""}", if (id == null) "POST" else "PATCH", payload)
        detail = result.getJSONObject("event"); editing = false
        message = "Событие сохранено на сервере."
    }

    fun action(name: String, reason: String = "") = run {
        val current = detail ?: return@run
        val result = request(
            "calendar/events/${current.getString("id")}/actions",
            "POST",
            JSONObject().put("action", name).put("expected_revision", current.getInt("revision")).put("reason", reason)
        )
        detail = result.getJSONObject("event")
        message = "Изменения сохранены."
    }

    fun register(action: String, userId: String? = null) = run {
        val current = detail ?: return@run
        val body = JSONObject().put("action", action).put("terms_version", current.getInt("terms_version"))
        if (userId != null) body.put("user_id", userId)
        val result = request("calendar/events/${current.getString("id")}/registrations", "POST", body)
        detail = result.getJSONObject("event")
        // Cleared so that participants must load the list again with the new status.
        people = emptyList()
        message = "Статус участия обновлён."
    }

    /** Загружает участников события постранично. */
    fun participants(more: Boolean = false) = run {
        val current = detail ?: return@run
        // This path has no query, so the cursor starts with ?.
        val cursor = if (more && peopleNext != null) "?after=$peopleNext" else ""
        val result = request("calendar/events/${current.getString("id")}/registrations$cursor")
        people = (if (more) people else emptyList()) + objects(result.getJSONArray("registrations"))
        peopleNext = result.optString("next").takeIf { it.isNotBlank() && it != "null" }
    }

    fun bookmark(save: Boolean, minutes: Int? = null) = run {
        val current = detail ?: return@run
        val result = request(
            "calendar/events/${current.getString("id")}/agenda",
            if (save) "PUT" else "DELETE",
            JSONObject().put("reminder_minutes", minutes ?: JSONObject.NULL)
        )
        detail = result.getJSONObject("event")
    }

    fun inbox() = run {
        inbox = true
        detail = null
        notices = objects(request("calendar/notices").getJSONArray("notices"))
    }

    /** Подгружает следующую страницу строго после последнего загруженного уведомления. */
    fun moreNotices() = run {
        // Uses the id of the last loaded notice, or 0 when the list is empty.
        val cursor = notices.lastOrNull()?.optLong("id") ?: 0L
        val loaded = notices
        val result = request("calendar/notices?after=$cursor")
        notices = loaded + objects(result.getJSONArray("notices"))
    }

    fun readNotices() = run {
        val through = notices.lastOrNull()?.optLong("id") ?: 0L
        request("calendar/notices", "POST", JSONObject().put("through", through))
        // Each notice is copied before being marked, so the state receives new objects instead of
        // the shown ones being changed in place.
        notices = notices.map { JSONObject(it.toString()).put("read", true) }
    }

    private suspend fun request(path: String, method: String = "GET", data: JSONObject? = null): JSONObject {
        // Captured before suspending; if bind or close ran meanwhile, the response is discarded
        // through a cancellation that run rethrows without setting message.
        val epoch = generation
        return account.objectRequest(path, method, data).also {
            if (epoch != generation) throw CancellationException("Account changed")
        }
    }
}
