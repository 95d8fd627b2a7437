// Stand-in for the app's server: the calendar of API.md §2.7. An event is an object (geometry_kind event)
// in Objects.all; the event-only data (time, place link, registration, moderation, agenda) and the notices
// live here.
package online.elvotro.mapka.standin

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** The time, place and registration terms of an event, or of its draft awaiting moderation. */
class Plan(
    val values: JSONObject,
    val category: String?,
    val timezone: String,
    val allDay: Boolean,
    val start: String,
    val end: String,
    val point: Pair<Double, Double>?,
    val linked: String?,
    val address: JSONObject?,
    val registrationEnabled: Boolean,
    val capacity: Int?,
    val registrationUntil: String?,
    val consentUntil: String?,
) {
    /** Start or end of the plan as an instant; all-day dates run midnight to midnight in the event's zone. */
    fun at(value: String): Instant =
        if (allDay) LocalDate.parse(value).atStartOfDay(ZoneId.of(timezone)).toInstant() else Instant.parse(value)

    fun moves(other: Plan): Boolean = at(start) != other.at(other.start) || at(end) != other.at(other.end) ||
        point != other.point || linked != other.linked

    fun json(): JSONObject = JSONObject().put("values", JSONObject(values.toString())).put("timezone", timezone)
        .put("all_day", allDay).put("start", start).put("end", end)
        .put("point", point?.let { JSONObject().put("latitude", it.first).put("longitude", it.second) } ?: JSONObject.NULL)
        .put("linked_object_id", linked ?: JSONObject.NULL).put("address", address ?: JSONObject.NULL)
        .put("registration_enabled", registrationEnabled).put("capacity", capacity ?: JSONObject.NULL)
        .put("registration_until", registrationUntil ?: JSONObject.NULL).put("consent_until", consentUntil ?: JSONObject.NULL)
        .put("category", Db.categories.firstOrNull { it.id == category }?.json() ?: JSONObject.NULL)
}

class Registration(var status: String, var acceptedVersion: Int) {
    var consentDueSent = false
}

class Agenda(val minutes: Int?) {
    var reminded = false
}

class Event(val obj: Obj, var plan: Plan) {
    var published = false
    var moderation = ""
    var moderationNote = ""
    var cancelled = false
    var transferPending = false
    var registrationClosed = false
    var termsVersion = 1
    var draft: Plan? = null
    val registrations = linkedMapOf<String, Registration>()
    val agenda = linkedMapOf<String, Agenda>()

    /** The personal owner, or the owner of the owning group: the one who gets organizer notices. */
    val organizer: String? get() = obj.owner.user ?: obj.owner.groupRecord?.owner
    val occupied: Int get() = registrations.values.count { it.status == "confirmed" || it.status == "reconfirm" }
    fun active(): List<Pair<String, Registration>> =
        registrations.filter { it.value.status in setOf("pending", "waiting", "confirmed") }.toList()

    fun row(user: User?): JSONObject = JSONObject().put("id", obj.id).put("title", obj.title(user))
        .put("all_day", plan.allDay).put("start", plan.start).put("end", plan.end).put("timezone", plan.timezone)
        .put("cancelled", cancelled).put("transfer_pending", transferPending)
        .put("my_status", registrations[user?.id]?.status ?: JSONObject.NULL)

    /** The caller's view: linked places show the linked object's point and address only to those who see it. */
    fun detail(user: User?): JSONObject {
        val manage = obj.canEdit(user)
        val moderate = user?.admin == true
        val json = obj.detail(user)
        val row = row(user)
        row.keys().forEach { json.put(it, row.get(it)) }
        val linked = plan.linked?.let { Objects.all[it] }
        if (plan.linked != null) {
            val seen = linked?.takeIf { it.canView(user) }
            json.put("point", seen?.pointJson() ?: JSONObject.NULL)
                .put("address", seen?.detail(user)?.opt("address") ?: JSONObject.NULL)
                .put("linked_kind", seen?.kind ?: JSONObject.NULL).put("location_unavailable", seen == null)
        } else {
            json.put("location_unavailable", false).put("linked_kind", JSONObject.NULL)
        }
        val mine = registrations[user?.id]
        return json.put("revision", obj.revision.toInt())
            .put("permissions", JSONObject().put("manage", manage).put("access", obj.canManage(user)).put("moderate", moderate))
            .put("published", published).put("moderation", moderation).put("moderation_note", moderationNote)
            .put("linked_object_id", plan.linked ?: JSONObject.NULL)
            .put("saved", user != null && agenda.containsKey(user.id))
            .put("reminder_minutes", user?.let { agenda[it.id]?.minutes } ?: JSONObject.NULL)
            .put("registration_enabled", plan.registrationEnabled).put("registration_closed", registrationClosed)
            .put("registration_until", plan.registrationUntil ?: JSONObject.NULL)
            .put("capacity", plan.capacity ?: JSONObject.NULL).put("occupied", occupied)
            .put("terms_version", termsVersion).put("my_accepted_version", mine?.acceptedVersion ?: 0)
            .put("consent_until", plan.consentUntil ?: JSONObject.NULL)
            .put("draft_consent_until", draft?.consentUntil?.takeIf { manage || moderate } ?: JSONObject.NULL)
            .put("draft", draft?.takeIf { manage || moderate }?.json() ?: JSONObject.NULL)
    }
}

class Notice(val id: Long, val user: String, val kind: String, val event: String?, val createdAt: String) {
    var read = false
}

object Calendar {
    val events = linkedMapOf<String, Event>()
    val notices = mutableListOf<Notice>()

    fun notify(user: String?, kind: String, event: Event) {
        if (user != null) notices += Notice((notices.lastOrNull()?.id ?: 0) + 1, user, kind, event.obj.id, Db.time(Db.now()))
    }

    /** The event of the path, while its object still exists and the caller sees it; otherwise 404. */
    fun visible(id: String, user: User?): Event {
        val obj = Objects.visible(Db.uuid(id, 404), user)
        return events[obj.id]?.takeIf { it.obj === obj } ?: fail(404, "Событие не найдено.")
    }

    fun all(): List<Event> = events.values.filter { Objects.all[it.obj.id] === it.obj }

    /** Timed notices that have come due: reminders, consent deadlines, expired re-confirmations. */
    fun tick() {
        val now = Db.now()
        for (event in all()) {
            val start = event.plan.at(event.plan.start)
            event.agenda.forEach { (user, agenda) ->
                val minutes = agenda.minutes ?: return@forEach
                if (!agenda.reminded && !start.minusSeconds(minutes * 60L).isAfter(now) && now.isBefore(start)) {
                    agenda.reminded = true
                    notify(user, "reminder", event)
                }
            }
            val consent = event.plan.consentUntil?.let(Instant::parse) ?: continue
            event.registrations.forEach { (user, registration) ->
                if (registration.status != "reconfirm") return@forEach
                if (!now.isBefore(consent)) {
                    registration.status = "expired"
                    notify(user, "expired", event)
                } else if (!registration.consentDueSent && !consent.minus(Duration.ofHours(24)).isAfter(now)) {
                    registration.consentDueSent = true
                    notify(user, "consent_due", event)
                }
            }
        }
    }
}

private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

private fun instant(value: String?, name: String): String? = value?.let {
    runCatching { Db.time(Instant.parse(it)) }.getOrElse { fail(400, "Неверное время: $name.") }
}

/** Validates the event part of a save payload against the event type (API.md §2.7); no address key keeps the current one. */
private fun plan(json: JSONObject, type: ObjectType, user: User, current: Plan?): Plan {
    val timezone = json.text("timezone")?.takeIf { it in ZoneId.getAvailableZoneIds() } ?: fail(400, "Неизвестный часовой пояс.")
    val allDay = json.optBoolean("all_day")
    val (start, end) = runCatching {
        if (allDay) LocalDate.parse(json.getString("start")).toString() to LocalDate.parse(json.getString("end")).toString()
        else Db.time(Instant.parse(json.getString("start"))) to Db.time(Instant.parse(json.getString("end")))
    }.getOrElse { fail(400, if (allDay) "Для события на весь день укажите даты." else "Укажите начало и окончание.") }
    if (end <= start) fail(400, "Окончание должно быть позже начала.")
    val point = json.optJSONObject("point")?.let {
        val lat = it.getDouble("latitude")
        val lon = it.getDouble("longitude")
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) fail(400, "Неверные координаты.")
        lat to lon
    }
    val linked = json.text("linked_object_id")
    if (point != null && linked != null) fail(400, "Выберите одно место: точку или связанный объект.")
    if (linked != null && linked != current?.linked && Objects.all[linked]?.takeIf { it.kind != "event" }?.canView(user) != true) {
        fail(400, "Связанный объект не найден.")
    }
    val capacity = if (json.isNull("capacity")) null else json.optInt("capacity", 0).takeIf { it >= 1 } ?: fail(400, "Число мест — от 1.")
    val category = json.text("category_id")
    if (category != null && category != current?.category && Db.categories.firstOrNull { it.id == category }?.active != true) {
        fail(400, "Категория не найдена или в архиве.")
    }
    val values = JSONObject()
    val input = json.optJSONObject("values") ?: JSONObject()
    for (key in input.keys()) {
        val field = type.fields.firstOrNull { it.key == key } ?: fail(400, "Неизвестное поле «$key».")
        val raw = input.opt(key)
        if (raw == null || raw == JSONObject.NULL || raw == "") continue
        val ok = when (field.kind) {
            "text" -> raw is String && raw.length <= (field.maxLength ?: 4000)
            "number" -> raw is Number
            "boolean" -> raw is Boolean
            "choice" -> raw in field.options.orEmpty()
            else -> raw is String && runCatching { LocalDate.parse(raw) }.isSuccess
        }
        if (!ok) fail(400, "Неверное значение поля «${field.label}».")
        values.put(key, raw)
    }
    type.fields.firstOrNull { it.required && !values.has(it.key) }?.let { fail(400, "Заполните поле «${it.label}».") }
    return Plan(
        values, category, timezone, allDay, start, end, point, linked,
        (if (json.has("address")) json.optJSONObject("address") else current?.address)?.takeIf { point != null },
        json.optBoolean("registration_enabled"), capacity,
        instant(json.text("registration_until"), "окончание записи"), instant(json.text("consent_until"), "срок согласия"),
    )
}

/** Applies [next] to the live event; a move of time or place asks active participants to agree again. */
private fun Event.apply(next: Plan) {
    val movers = if (next.moves(plan)) active() else emptyList()
    if (movers.isNotEmpty()) {
        val consent = next.consentUntil?.let(Instant::parse)
        if (consent == null || !consent.isBefore(next.at(next.start))) fail(400, "Укажите срок согласия раньше нового начала.")
        termsVersion++
        movers.forEach { (user, registration) ->
            registration.status = "reconfirm"
            registration.consentDueSent = false
            Calendar.notify(user, "moved", this)
        }
    }
    plan = next
    obj.values = JSONObject(next.values.toString())
    obj.category = next.category
    obj.point = next.point
    obj.address = next.address
}

private fun Event.touch() {
    obj.revision++
    obj.updatedAt = Db.time(Db.now())
}

private fun managed(call: Call): Pair<User, Event> {
    val user = call.auth()
    val event = Calendar.visible(call.param("id"), user)
    if (!event.obj.canEdit(user)) fail(403, "Нет права управлять событием.")
    return user to event
}

private fun reply(event: Event, user: User?) = JSONObject().put("event", event.detail(user))

private fun list(call: Call, events: List<Event>, user: User?): JSONObject {
    val sorted = events.sortedWith(compareBy<Event>({ it.plan.at(it.plan.start) }, { it.obj.id }))
    val (items, next) = page(sorted, call.query("after"), 50) { it.obj.id }
    return JSONObject().pageOf("events", items.map { it.row(user) }, next)
}

fun calendarRoutes() {
    val server = StandInServer
    // Published events are public, registrants see theirs, and moderators see what awaits them.
    Objects.viewHooks += { obj, user ->
        Calendar.events[obj.id]?.let {
            (it.published && !it.cancelled) || (user != null && it.registrations.containsKey(user.id)) ||
                (user?.admin == true && it.moderation == "pending")
        } == true
    }
    server.route("GET", "calendar/events") { call ->
        val scope = call.query("scope") ?: "all"
        val user = if (scope in setOf("all", "public")) call.user else call.auth()
        val from = runCatching { Instant.parse(call.query("from")) }.getOrElse { fail(400, "Неверный период.") }
        val to = runCatching { Instant.parse(call.query("to")) }.getOrElse { fail(400, "Неверный период.") }
        val linked = call.query("linked_object_id")
        val rows = Calendar.all().filter { event ->
            event.obj.canView(user) && event.plan.at(event.plan.start) < to && event.plan.at(event.plan.end) > from &&
                (linked == null || event.plan.linked == linked) &&
                when (scope) {
                    "all" -> true
                    "public" -> event.published
                    "agenda" -> event.agenda.containsKey(user!!.id)
                    "mine" -> event.obj.isOwner(user) || event.obj.creator == user!!.id
                    "group" -> event.obj.owner.group != null && event.obj.owner.member(user)
                    else -> fail(400, "Неизвестный раздел календаря.")
                }
        }
        list(call, rows, user)
    }
    server.route("GET", "calendar/moderation") { call ->
        val user = call.auth()
        if (!user.admin) fail(403, "Только для модераторов.")
        list(call, Calendar.all().filter { it.moderation == "pending" }, user)
    }
    server.route("GET", "calendar/events/{id}") { call -> reply(Calendar.visible(call.param("id"), call.user), call.user) }
    server.route("POST", "calendar/events") { call ->
        val user = call.auth()
        val body = call.body
        val id = Db.uuid(body.text("id"))
        Objects.all[id]?.let { existing ->
            val event = Calendar.events[id]?.takeIf { existing.creator == user.id && it.obj === existing } ?: fail(409, "Идентификатор уже занят.")
            return@route reply(event, user)
        }
        val type = Db.types.firstOrNull { it.id == body.text("type_id") && it.kind == "event" } ?: fail(400, "Тип события не найден.")
        if (body.optInt("type_version") != type.version) fail(409, "Тип события изменился. Загрузите актуальную версию.")
        val plan = plan(body.optJSONObject("event") ?: fail(400, "Нет данных события."), type, user, null)
        val event = Event(Obj(id, type, Owner.of(user, body.text("owner_group_id")), user.id), plan)
        event.apply(plan)
        Objects.all[id] = event.obj
        Calendar.events[id] = event
        reply(event, user)
    }
    server.route("PATCH", "calendar/events/{id}") { call ->
        val (user, event) = managed(call)
        checkRevision(call.body.optLong("expected_revision", -1), event.obj.revision)
        val next = plan(call.body.optJSONObject("event") ?: fail(400, "Нет данных события."), event.obj.type, user, event.plan)
        if (event.published) {
            if (next.moves(event.plan) && event.active().isNotEmpty() &&
                next.consentUntil?.let { Instant.parse(it).isBefore(next.at(next.start)) } != true
            ) fail(400, "Укажите срок согласия раньше нового начала.")
            event.draft = next
        } else {
            event.apply(next)
        }
        event.touch()
        reply(event, user)
    }
    server.route("POST", "calendar/events/{id}/actions") { call ->
        val user = call.auth()
        val event = Calendar.visible(call.param("id"), user)
        val action = call.body.optString("action")
        if (action in setOf("approve", "reject")) {
            if (!user.admin) fail(403, "Только для модераторов.")
        } else if (!event.obj.canEdit(user)) fail(403, "Нет права управлять событием.")
        checkRevision(call.body.optLong("expected_revision", -1), event.obj.revision)
        when (action) {
            "submit" -> {
                if (event.moderation == "pending") fail(409, "Событие уже на модерации.")
                event.moderation = "pending"
                event.moderationNote = ""
                // A first publication is reviewed as a draft of the event itself, so moderators can decide on it.
                if (!event.published && event.draft == null) event.draft = event.plan
                event.transferPending = event.draft?.moves(event.plan) == true
            }
            "withdraw" -> {
                if (event.draft == null) fail(409, "Проекта изменений нет.")
                event.draft = null
                event.moderation = ""
                event.transferPending = false
            }
            "approve", "reject" -> {
                if (event.moderation != "pending") fail(409, "Событие не ожидает модерации.")
                if (action == "approve") {
                    event.draft?.let { event.apply(it) }
                    event.published = true
                    event.moderation = ""
                    event.draft = null
                } else {
                    val reason = call.body.optString("reason").trim()
                    if (reason.isEmpty() || reason.length > 1000) fail(400, "Укажите причину — до 1000 символов.")
                    event.moderation = "rejected"
                    event.moderationNote = reason
                }
                event.transferPending = false
                Calendar.notify(event.organizer, if (action == "approve") "published" else "rejected", event)
            }
            "open", "close" -> event.registrationClosed = action == "close"
            "cancel" -> {
                event.cancelled = true
                event.draft = null
                event.transferPending = false
                event.registrations.forEach { (who, registration) ->
                    if (registration.status in setOf("pending", "waiting", "confirmed", "reconfirm")) {
                        registration.status = "cancelled"
                        Calendar.notify(who, "event_cancelled", event)
                    }
                }
            }
            else -> fail(400, "Неизвестное действие.")
        }
        event.touch()
        reply(event, user)
    }
    server.route("POST", "calendar/events/{id}/registrations") { call ->
        val user = call.auth()
        val event = Calendar.visible(call.param("id"), user)
        if (call.body.optInt("terms_version", -1) != event.termsVersion) fail(409, "Условия события изменились. Обновите карточку.")
        val action = call.body.optString("action")
        val target = call.body.text("user_id")
        if (target != null) {
            if (!event.obj.canEdit(user)) fail(403, "Нет права управлять участниками.")
            val registration = event.registrations[target] ?: fail(400, "Участник не найден.")
            when (action) {
                "confirm" -> {
                    if (registration.status !in setOf("pending", "waiting")) fail(409, "Заявка уже рассмотрена.")
                    if (registration.acceptedVersion != event.termsVersion) fail(409, "Участник ещё не принял новые условия.")
                    if (event.plan.capacity != null && event.occupied >= event.plan.capacity!!) fail(409, "Свободных мест нет.")
                    registration.status = "confirmed"
                }
                "reject" -> registration.status = "rejected"
                "cancel" -> registration.status = "cancelled"
                else -> fail(400, "Неизвестное действие.")
            }
            Calendar.notify(target, mapOf("confirm" to "confirmed", "reject" to "rejected", "cancel" to "cancelled").getValue(action), event)
        } else {
            val mine = event.registrations[user.id]
            when (action) {
                "apply" -> {
                    val until = event.plan.registrationUntil?.let(Instant::parse)
                    if (!event.plan.registrationEnabled || event.registrationClosed || event.cancelled || event.transferPending ||
                        (until != null && !Db.now().isBefore(until))
                    ) fail(409, "Запись закрыта")
                    if (mine != null && mine.status in setOf("pending", "waiting", "confirmed", "reconfirm")) fail(409, "Вы уже записаны.")
                    val full = event.plan.capacity != null && event.occupied >= event.plan.capacity!!
                    event.registrations[user.id] = Registration(if (full) "waiting" else "pending", event.termsVersion)
                    Calendar.notify(event.organizer, "application", event)
                }
                "accept" -> {
                    if (mine == null || mine.status !in setOf("pending", "waiting", "confirmed", "reconfirm")) fail(409, "Записи нет.")
                    mine.acceptedVersion = event.termsVersion
                    if (mine.status == "reconfirm") mine.status = "confirmed"
                }
                "cancel" -> (mine ?: fail(409, "Записи нет.")).status = "cancelled"
                else -> fail(400, "Неизвестное действие.")
            }
        }
        event.touch()
        reply(event, user)
    }
    server.route("GET", "calendar/events/{id}/registrations") { call ->
        val (_, event) = managed(call)
        val (items, next) = page(event.registrations.toList(), call.query("after"), 50) { it.first }
        JSONObject().pageOf("registrations", items.map { (who, registration) ->
            JSONObject().put("user_id", who).put("name", Db.users[who]?.name.orEmpty())
                .put("status", registration.status).put("accepted_version", registration.acceptedVersion)
        }, next)
    }
    for (method in listOf("PUT", "DELETE")) server.route(method, "calendar/events/{id}/agenda") { call ->
        val user = call.auth()
        val event = Calendar.visible(call.param("id"), user)
        if (method == "DELETE") {
            event.agenda.remove(user.id)
        } else {
            val minutes = if (call.body.isNull("reminder_minutes")) null else call.body.optInt("reminder_minutes")
            if (minutes != null && minutes !in setOf(15, 60, 1440)) fail(400, "Напоминание: за 15 минут, час или день.")
            event.agenda[user.id] = Agenda(minutes)
        }
        reply(event, user)
    }
    server.route("GET", "calendar/notices") { call ->
        val user = call.auth()
        val after = call.query("after")?.let { it.toLongOrNull() ?: fail(400, "Неверный курсор.") } ?: 0L
        Calendar.tick()
        val rows = Calendar.notices.filter { it.user == user.id && it.id > after }.take(50).map { notice ->
            val seen = notice.event?.let { runCatching { Calendar.visible(it, user) }.isSuccess } == true
            JSONObject().put("id", notice.id).put("kind", if (seen) notice.kind else "unavailable").put("read", notice.read)
                .put("created_at", notice.createdAt).put("event_id", if (seen) notice.event else JSONObject.NULL)
        }
        JSONObject().put("notices", JSONArray(rows))
    }
    server.route("POST", "calendar/notices") { call ->
        val user = call.auth()
        val through = call.body.optLong("through")
        Calendar.notices.filter { it.user == user.id && it.id <= through }.forEach { it.read = true }
        JSONObject()
    }
}
