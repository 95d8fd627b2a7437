// Stand-in for the app's server: the in-memory records shared by every part (users, sessions, groups,
// definitions, categories, types) and the seed data of API.md §5.
package online.elvotro.mapka.standin

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class User(
    val id: String,
    var email: String,
    var name: String,
    val admin: Boolean,
    var emailVerified: Boolean,
    var passwordHash: String?,
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("email", email).put("display_name", name)
        .put("is_admin", admin).put("email_verified", emailVerified)

    fun person(): JSONObject = JSONObject().put("id", id).put("display_name", name).put("email", email)
}

class Session(val id: String, val user: User, val device: String, val token: String, val expires: Instant)

class Member(var status: String, var canCreate: Boolean = false)

class Group(
    val id: String,
    val creator: String,
    var owner: String,
    var name: String,
    var description: String,
    var joinMode: String,
    var listed: Boolean,
) {
    var archived = false
    var revision = 1L
    val members = linkedMapOf<String, Member>()

    /** An active member of a group that is not archived; the owner is a member. */
    fun active(user: User?): Boolean = user != null && !archived && members[user.id]?.status == "member"
    fun canCreate(user: User?): Boolean = active(user) && (owner == user!!.id || members[user.id]!!.canCreate)
}

class Definition(val id: String, val groupId: String?, var name: String, var kind: String, var active: Boolean) {
    var revision = 1L
}

class Assignment(val definitionId: String, val userId: String, var value: String)

class Category(val id: String, val name: String, val icon: String, val active: Boolean) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("icon", icon).put("active", active)
}

class Field(
    val key: String,
    val label: String,
    val kind: String,
    val required: Boolean = false,
    val options: List<String>? = null,
    val maxLength: Int? = null,
    val maxRead: String = "public",
    val maxEdit: String = "people",
) {
    fun json(): JSONObject = JSONObject().put("key", key).put("label", label).put("kind", kind).put("required", required)
        .put("max_read", maxRead).put("max_edit", maxEdit)
        .apply { options?.let { put("options", JSONArray(it)) }; maxLength?.let { put("max_length", it) } }
}

class ObjectType(val id: String, val name: String, val kind: String, val fields: List<Field>, val version: Int = 1) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("version", version)
        .put("geometry_kind", kind).put("public_allowed", true)
        .put("schema", JSONObject().put("fields", JSONArray(fields.map { it.json() })))
}

object Db {
    var selfRegistration = true
    val users = linkedMapOf<String, User>()
    val sessions = linkedMapOf<String, Session>()
    val groups = linkedMapOf<String, Group>()
    val definitions = linkedMapOf<String, Definition>()
    val assignments = mutableListOf<Assignment>()
    val categories = mutableListOf<Category>()
    val types = mutableListOf<ObjectType>()
    /** Letters the stand-in would have mailed: "email link". */
    val outbox = mutableListOf<String>()
    /** One-time set-password links: token to email and expiry. */
    val links = mutableMapOf<String, Pair<String, Instant>>()
    private val random = SecureRandom()

    fun <T> locked(block: () -> T): T = synchronized(this, block)
    fun now(): Instant = Instant.now()
    fun time(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()
    fun id(): String = UUID.randomUUID().toString()
    fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    fun hash(password: String, salt: String = token()): String =
        salt + ":" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()))

    fun passwordMatches(user: User, password: String): Boolean =
        user.passwordHash?.let { hash(password, it.substringBefore(':')) == it } == true

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** A lowercase canonical UUID; anything else is refused with [status]. */
    fun uuid(value: String?, status: Int = 400): String =
        value?.takeIf { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) }
            ?: fail(status, if (status == 404) "Не найдено." else "Неверный идентификатор.")

    fun newSession(user: User, device: String): Session =
        Session(id(), user, device, token(), now().plus(30, ChronoUnit.DAYS)).also { sessions[it.id] = it }

    fun endSessions(user: User, keep: Session? = null) {
        sessions.values.removeIf { it.user == user && it != keep }
    }

    /** Writes a one-time set-password letter to the outbox and returns the link. */
    fun issueLink(email: String): String {
        val token = token()
        links[token] = email to now().plus(24, ChronoUnit.HOURS)
        val link = "https://map.example/account/set-password?token=$token"
        outbox += "$email $link"
        return link
    }

    init {
        seedUser("admin@map.example", "mapka-admin-2025", true, "Администратор")
        seedUser("user@map.example", "mapka-user-2025", false, "Тестовый участник")
        categories += listOf(
            Category("36ab0c07-96b9-4847-891d-3739f3e27bb9", "Достопримечательность", "pin", true),
            Category("7fbc0559-8213-4863-b674-185748d3aba4", "Парк", "park", true),
            Category("096b6f85-bf86-46d8-bd17-36a843d4af84", "Музей", "museum", true),
            Category("69f2fcdb-066e-4664-a824-6793a80f12ec", "Кафе", "cafe", true),
            Category("7d9c2c28-a81d-42c3-84a2-3a96da833758", "Старая категория", "pin", false),
        )
        val title = Field("title", "Название", "text", required = true, maxLength = 120)
        types += ObjectType(
            "7fda124c-0596-4c55-9c64-53799b0e33fd", "Место", "point", listOf(
                title,
                Field("description", "Описание", "text", maxLength = 2000),
                Field("accessible", "Доступно для колясок", "boolean"),
                Field("kind", "Вид", "choice", options = listOf("памятник", "площадка", "вход")),
                Field("checked_on", "Проверено", "date", maxRead = "people"),
                Field("note", "Заметка владельца", "text", maxLength = 500, maxRead = "owner", maxEdit = "owner"),
            ),
        )
        types += ObjectType(
            "db0823ac-bac1-4610-8646-f27e8218fb40", "Маршрут", "route", listOf(
                title,
                Field("description", "Описание", "text", maxLength = 2000),
                Field("difficulty", "Сложность", "choice", options = listOf("лёгкий", "средний", "сложный")),
            ),
        )
        types += ObjectType(
            "ec16f8a3-cad7-4e23-ad3a-b5264d3ac975", "Событие", "event", listOf(
                title,
                Field("description", "Описание", "text", maxLength = 4000),
                Field("price", "Цена, ₽", "number"),
                Field("online", "Онлайн", "boolean"),
            ),
        )
        definitions["4f0f5c1e-2b8e-4c77-9a57-3f9c2f0e6d11"] =
            Definition("4f0f5c1e-2b8e-4c77-9a57-3f9c2f0e6d11", null, "Район", "attribute", true)
    }

    private fun seedUser(email: String, password: String, admin: Boolean, name: String) {
        val user = User(id(), email, name, admin, true, hash(password))
        users[user.id] = user
    }
}
