/*
 * Holds the UI state for browsing, creating, editing, linking and sharing collections as
 * Compose-observable fields that only this class writes. Each server call goes through run, which
 * allows one request at a time, sets busy, clears the message and turns failures into a message
 * and a conflict flag. bind must be called first; a new key bumps an epoch counter and wipes all
 * state, so results of older work are dropped. The panel string picks the active view: "list",
 * "pick", "detail", "new", "edit" or "access".
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class CollectionsViewModel : ViewModel() {
  private lateinit var account: AccountViewModel
  var panel by mutableStateOf<String?>(null)
    private set
  var rows by mutableStateOf<List<JSONObject>>(emptyList())
    private set
  var items by mutableStateOf<List<JSONObject>>(emptyList())
    private set
  var detail by mutableStateOf<JSONObject?>(null)
    private set
  var access by mutableStateOf<JSONObject?>(null)
    private set
  var options by mutableStateOf<JSONObject?>(null)
    private set
  var person by mutableStateOf<JSONObject?>(null)
    private set
  var scope by mutableStateOf("available")
    private set
  var next by mutableStateOf<String?>(null)
    private set
  var itemsNext by mutableStateOf<String?>(null)
    private set
  var targetObject by mutableStateOf<String?>(null)
    private set
  /**
   * Made anew by new(), so a retried save after a failed POST sends the same id again.
   */
  private var draftId = UUID.randomUUID().toString()
  var busy by mutableStateOf(false)
    private set
  var message by mutableStateOf<String?>(null)
    private set
  var conflict by mutableStateOf(false)
    private set
  private var job: Job? = null
  private var epoch = 0
  /**
   * Starts as "unbound", so the first bind with any other key resets the state.
   */
  private var identity = "unbound"

  fun bind(value: AccountViewModel, key: String) {
    account = value
    // The account reference is always replaced, but only a changed key resets the state.
    if (identity == key) return
    identity = key
    epoch += 1
    // busy is cleared explicitly below because the cancelled job's finally skips it once the epoch
    // has moved.
    job?.cancel()
    rows = emptyList()
    items = emptyList()
    detail = null
    access = null
    options = null
    person = null
    panel = null
    targetObject = null
    next = null
    itemsNext = null
    busy = false
    message = null
    scope = "available"
    conflict = false
  }

  private fun run(block: suspend () -> Unit) {
    // Calls made while busy or before bind are ignored silently.
    if (busy || !this::account.isInitialized) return
    busy = true
    message = null
    conflict = false
    // Results of work started before the account changed are ignored.
    val current = epoch
    job = viewModelScope.launch {
      try {
        block()
      } catch (error: CancellationException) {
        // Rethrown so cancellation is not reported as a failed action.
        throw error
      } catch (error: Exception) {
        if (current == epoch) {
          // AccountProblem text is shown as is; any other failure gets one fixed generic message.
          message = if (error is AccountProblem) error.message else "Не удалось выполнить действие. Проверьте связь и обновите данные."
          conflict = error is AccountProblem && error.status == 409
          // On 401, 403 or 404 the collection may no longer be readable, so its detail and the
          // list are cleared and the list panel is shown.
          if (error is AccountProblem && error.status in listOf(401, 403, 404)) {
            items = emptyList()
            detail = null
            access = null
            panel = "list"
            rows = emptyList()
          }
        }
      } finally {
        // A stale job must not clear busy, since a newer run may already have set it.
        if (current == epoch) busy = false
      }
    }
  }

  private fun cursor(data: JSONObject): String? {
    val raw = data.optString("next")
    // A missing, blank or literal "null" cursor all mean there is no further page.
    return if (raw.isBlank() || raw == "null") null else raw
  }

  private suspend fun listing(more: Boolean = false) {
    val after = if (more) next else null
    val object_part = targetObject?.let { "&object_id=$it" }.orEmpty()
    val after_part = after?.let { "&after=$it" }.orEmpty()
    val value = account.objectRequest("collections?scope=$scope$object_part$after_part")
    val loaded = objects(value.getJSONArray("collections"))
    // Pages are merged by id, keeping the first copy: rows [a, b] plus loaded [b, c] gives [a, b,
    // c].
    rows = if (more) (rows + loaded).distinctBy { it.getString("id") } else loaded
    next = cursor(value)
  }

  fun show() {
    if (busy) return
    panel = "list"
    targetObject = null
    scope = "available"
    rows = emptyList()
    run { listing() }
  }

  fun pick(objectId: String) {
    if (busy) return
    panel = "pick"
    targetObject = objectId
    // Picking lists only editable collections, filtered by the target object id.
    scope = "editable"
    rows = emptyList()
    run { listing() }
  }

  fun choose(value: String) {
    if (busy) return
    scope = value
    rows = emptyList()
    run { listing() }
  }

  fun refresh(more: Boolean = false) {
    if (busy) return
    // A plain refresh starts from an empty list, while loading more keeps the current rows.
    if (!more) rows = emptyList()
    run { listing(more) }
  }

  fun close() {
    // close leaves rows and scope in place, so the list can be shown again without a reload.
    if (busy) return
    panel = null
    detail = null
    access = null
    items = emptyList()
    person = null
    message = null
    targetObject = null
    conflict = false
  }

  private suspend fun load(id: String, more: Boolean = false) {
    if (!more) {
      detail = account.objectRequest("collections/$id").getJSONObject("collection")
      items = emptyList()
    }
    // If itemsNext is null, loading more requests the first page again and merges it by id.
    val value = account.objectRequest("collections/$id/objects${if (more && itemsNext != null) "?after=$itemsNext" else ""}")
    val loaded = objects(value.getJSONArray("objects"))
    items = if (more) (items + loaded).distinctBy { it.getString("id") } else loaded
    itemsNext = cursor(value)
  }

  fun open(id: String) {
    if (busy) return
    panel = "detail"
    detail = null
    items = emptyList()
    access = null
    // The id is parsed inside the run block, so a malformed id ends as the generic failure
    // message, not a crash.
    run { load(UUID.fromString(id.trim()).toString()) }
  }

  fun more() {
    // Not checked for busy here; run ignores the call while busy.
    val value = detail ?: return
    run { load(value.getString("id"), true) }
  }

  fun new() {
    if (busy) return
    if (!account.verified) {
      message = "Для создания коллекции войдите в аккаунт."
      return
    }
    draftId = UUID.randomUUID().toString()
    panel = "new"
    detail = null
    options = null
    run { options = account.objectRequest("access-options") }
  }

  fun edit() {
    if (busy) return
    val value = detail ?: return
    // Entering edit mode only switches the panel; nothing is requested.
    if (!permitted(value, "edit")) return
    panel = "edit"
    message = null
    conflict = false
  }

  fun save(data: JSONObject) {
    // detail and panel are captured now because the run block later changes both.
    val current = detail
    val creating = panel == "new"
    run {
      val response = if (creating) {
        // put changes the caller's JSONObject and returns it, so the id is added to data itself.
        account.objectRequest("collections", "POST", data.put("id", draftId))
      } else {
        val value = checkNotNull(current)
        // The revision lets the server reject a stale edit; a 409 sets conflict.
        account.objectRequest("collections/${value.getString("id")}", "PATCH", data.put("expected_revision", value.getLong("revision")))
      }
      val loaded = response.getJSONObject("collection")
      val target = targetObject
      // A collection created from the pick flow is linked to the target object at once, using its
      // fresh revision.
      if (creating && target != null) {
        account.objectRequest(
          "collections/${loaded.getString("id")}/links/$target",
          "PUT",
          JSONObject().put("expected_revision", loaded.getLong("revision")),
        )
      }
      targetObject = null
      panel = "detail"
      // Reloads both the collection and its first page of objects.
      load(loaded.getString("id"))
      message = "Коллекция сохранена. Доступ объектов остаётся независимым."
    }
  }

  fun add(c: JSONObject) {
    val id = targetObject ?: return
    run {
      account.objectRequest(
        "collections/${c.getString("id")}/links/$id",
        "PUT",
        JSONObject().put("expected_revision", c.getLong("revision")),
      )
      // The row is copied through its JSON text before marking it, so the old object is left
      // unchanged and the list updates without a reload.
      rows = rows.map { if (it.getString("id") == c.getString("id")) JSONObject(it.toString()).put("contains_object", true) else it }
      message = "Ссылка добавлена. Можно выбрать ещё одну коллекцию."
    }
  }

  fun remove(oid: String) {
    val value = detail ?: return
    run {
      account.objectRequest(
        "collections/${value.getString("id")}/links/$oid",
        "DELETE",
        JSONObject().put("expected_revision", value.getLong("revision")),
      )
      // Reloaded because removing a link changes the collection and its revision.
      load(value.getString("id"))
      message = "Ссылка исключена. Сам объект сохранён."
    }
  }

  fun delete() {
    val value = detail ?: return
    run {
      account.objectRequest(
        "collections/${value.getString("id")}",
        "DELETE",
        JSONObject().put("expected_revision", value.getLong("revision")),
      )
      detail = null
      items = emptyList()
      panel = "list"
      scope = "available"
      targetObject = null
      // The list is fetched inside the same run, so busy stays set until it arrives.
      listing()
      message = "Коллекция удалена. Объекты сохранены."
    }
  }

  fun showAccess() {
    val value = detail ?: return
    if (busy) return
    panel = "access"
    access = null
    person = null
    run {
      options = account.objectRequest("access-options")
      val response = account.objectRequest("collections/${value.getString("id")}/access")
      // detail is replaced with the copy returned alongside the access data.
      detail = response.getJSONObject("collection")
      access = response.getJSONObject("access")
    }
  }

  fun resolve(email: String) {
    val value = detail ?: return
    // Cleared before run, so if run ignores the call, person stays null.
    person = null
    run {
      person = account.objectRequest(
        "collections/${value.getString("id")}/recipients",
        "POST",
        JSONObject().put("email", email.trim()),
      ).getJSONObject("person")
    }
  }

  fun saveAccess(data: JSONObject) {
    val value = detail ?: return
    run {
      account.objectRequest("collections/${value.getString("id")}/access", "PUT", data)
      access = null
      panel = "detail"
      load(value.getString("id"))
      message = "Права коллекции сохранены. Права объектов и полей не менялись."
    }
  }

  fun revalidateRoutes() {
    // Reopens the collection only when the detail panel holds at least one item whose
    // geometry_kind is route.
    if (busy || panel != "detail" || items.isEmpty() || items.none { it.optString("geometry_kind") == "route" }) return
    detail?.optString("id")?.let { open(it) }
  }

  fun resume() {
    if (busy) return
    // Other panels are left as they are.
    when (panel) {
      "detail" -> detail?.optString("id")?.let { open(it) }
      "list", "pick" -> refresh()
    }
  }
}
