// Stand-in for the app's server: the photos of objects and events, which API.md §4 leaves to be designed
// (listed in the README): the kept photos of an object in order (the first is the cover), their rotation
// and recipients, and uploads sent as base64 parts so the app can show progress.
package online.elvotro.mapka.standin

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Photo(val id: String, val objectId: String, val uploader: String, val digest: String, val size: Int) {
    val data = ByteArrayOutputStream()
    var complete = false
    var rotation = 0
    /** No recipients: everyone who sees the object; else only its managers, the uploader and these users. */
    var recipients: List<String> = emptyList()

    fun visible(obj: Obj, user: User?): Boolean = recipients.isEmpty() ||
        user != null && (obj.canManage(user) || uploader == user.id || user.id in recipients)

    fun canEdit(obj: Obj, user: User?): Boolean = obj.canEdit(user) || user != null && uploader == user.id

    fun json(obj: Obj, user: User?, index: Int): JSONObject = JSONObject().put("id", id).put("digest", digest)
        .put("size", size).put("rotation", rotation).put("cover", index == 0)
        .put("recipients", JSONArray(recipients.mapNotNull { Db.users[it]?.person() }))
        .put("can_edit", canEdit(obj, user)).put("can_manage", obj.canManage(user))
}

object Photos {
    /** Every photo, each object's in its order; unfinished uploads too. */
    val all = mutableListOf<Photo>()

    fun of(obj: Obj): List<Photo> = all.filter { it.objectId == obj.id && it.complete }
}

fun photoRoutes() {
    Objects.deleteHooks += { obj -> Photos.all.removeAll { it.objectId == obj.id } }
    val server = StandInServer
    server.route("GET", "objects/{id}/photos") { call ->
        val obj = Objects.visible(Db.uuid(call.param("id"), 404), call.user)
        val shown = Photos.of(obj).filter { it.visible(obj, call.user) }
        JSONObject().put("photos", JSONArray(shown.mapIndexed { index, photo -> photo.json(obj, call.user, index) }))
            .put("can_add", obj.canEdit(call.user))
    }
    // Body {digest (hex SHA-256 of the whole file), size, offset, data (base64 part)}; offset 0 starts over.
    server.route("PUT", "objects/{id}/photos/{pid}") { call ->
        val user = call.auth()
        val obj = Objects.visible(Db.uuid(call.param("id"), 404), user)
        if (!obj.canEdit(user)) fail(403, "Нет права добавлять фотографии.")
        val id = Db.uuid(call.param("pid"))
        val body = call.body
        val existing = Photos.all.firstOrNull { it.id == id }
        if (existing != null && (existing.objectId != obj.id || existing.uploader != user.id)) fail(409, "Идентификатор уже занят.")
        if (existing?.complete == true) return@route JSONObject().put("received", existing.size).put("photo", existing.json(obj, user, Photos.of(obj).indexOf(existing)))
        val size = body.getInt("size")
        if (size !in 1..10 * 1024 * 1024) fail(400, "Фотография больше 10 МБ.")
        val offset = body.getInt("offset")
        val photo = if (existing == null || offset == 0) {
            existing?.let(Photos.all::remove)
            Photo(id, obj.id, user.id, body.getString("digest"), size).also(Photos.all::add)
        } else existing
        if (offset != photo.data.size()) fail(409, "Отправка прервалась. Повторите отправку.")
        photo.data.write(Base64.getDecoder().decode(body.getString("data")))
        if (photo.data.size() > photo.size) fail(400, "Фотография больше заявленного размера.")
        val reply = JSONObject().put("received", photo.data.size())
        if (photo.data.size() == photo.size) {
            val digest = MessageDigest.getInstance("SHA-256").digest(photo.data.toByteArray()).joinToString("") { "%02x".format(it) }
            if (digest != photo.digest) {
                Photos.all.remove(photo)
                fail(400, "Фотография повреждена при отправке. Повторите отправку.")
            }
            photo.complete = true
            reply.put("photo", photo.json(obj, user, Photos.of(obj).indexOf(photo)))
        }
        reply
    }
    // Body {rotation?: 0|90|180|270, position?: index (0 is the cover), recipients?: [user id]}.
    server.route("PATCH", "objects/{id}/photos/{pid}") { call ->
        val user = call.auth()
        val (obj, photo) = photo(call)
        val body = call.body
        if ((body.has("rotation") || body.has("position")) && !photo.canEdit(obj, user)) fail(403, "Нет права менять фотографию.")
        if (body.has("rotation")) photo.rotation = body.getInt("rotation").takeIf { it in setOf(0, 90, 180, 270) } ?: fail(400, "Неверный поворот.")
        if (body.has("position")) {
            if (!obj.canEdit(user)) fail(403, "Порядок фотографий меняет редактор объекта.")
            val order = Photos.of(obj).toMutableList().apply { remove(photo); add(body.getInt("position").coerceIn(0, size), photo) }
            Photos.all.removeAll(order)
            Photos.all.addAll(order)
        }
        if (body.has("recipients")) {
            if (!obj.canManage(user)) fail(403, "Нет права управлять доступом.")
            val ids = body.getJSONArray("recipients").let { array -> (0 until array.length()).map(array::getString) }
            if (ids.any { it !in Db.users }) fail(400, "Получатель не найден.")
            photo.recipients = ids.distinct()
        }
        JSONObject().put("photo", photo.json(obj, user, Photos.of(obj).indexOf(photo)))
    }
    server.route("DELETE", "objects/{id}/photos/{pid}") { call ->
        val user = call.auth()
        val (obj, photo) = photo(call)
        if (!photo.canEdit(obj, user)) fail(403, "Нет права удалить фотографию.")
        Photos.all.remove(photo)
        JSONObject()
    }
    server.route("GET", "objects/{id}/photos/{pid}/content") { call ->
        JSONObject().put("data", Base64.getEncoder().encodeToString(photo(call).second.data.toByteArray()))
    }
}

/** The object and one of its kept photos, both visible to the caller; else 404. */
private fun photo(call: Call): Pair<Obj, Photo> {
    val obj = Objects.visible(Db.uuid(call.param("id"), 404), call.user)
    val photo = Photos.of(obj).firstOrNull { it.id == call.param("pid") && it.visible(obj, call.user) } ?: fail(404, "Фотография не найдена.")
    return obj to photo
}
