/*
 * Holds the Compose-observable state of a groups screen and sends its requests through the bound
 * AccountViewModel's objectRequest. Every network call goes through run, which allows one request
 * at a time, clears the message and remembers the epoch it started in. The panel value selects
 * "list", "detail" or "new", and null hides it. List loads fill rows and the next cursor, while
 * detail calls replace group. bind must come first, because run does nothing without an account.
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

internal class GroupsViewModel : ViewModel() {
    private var account: AccountViewModel? = null
    private var identity = "unbound"
    /**
     * Raised by bind when the identity changes. run compares it with the value it captured, so a
     * job from an earlier identity cannot set the message, busy or panel afterwards.
     */
    internal var epoch = 0
    private var job: Job? = null

    var panel by mutableStateOf<String?>(null)
        internal set
    var rows by mutableStateOf<List<JSONObject>>(emptyList())
        internal set
    var group by mutableStateOf<JSONObject?>(null)
        internal set
    var scope by mutableStateOf("mine")
        private set
    var next by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)
        internal set

    private var draftId = UUID.randomUUID().toString()

    /**
     * The account reference is replaced on every call. Only a new key cancels the running job and
     * resets all state.
     */
    fun bind(value: AccountViewModel, key: String) {
        account = value
        if (identity == key) return
        identity = key
        epoch += 1
        job?.cancel()
        rows = emptyList()
        group = null
        panel = null
        busy = false
        message = null
        next = null
    }

    /**
     * A call made while busy or unbound is dropped without a message.
     */
    private fun run(block: suspend () -> Unit) {
        if (busy || account == null) return
        val current = epoch
        busy = true
        message = null
        job = viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so a job cancelled by bind is not reported as a failed action.
                throw e
            } catch (e: Exception) {
                if (current == epoch) {
                    message = if (e is AccountProblem) e.message
                        else "Не удалось выполнить действие. Проверьте связь и обновите группу."
                    // For these statuses the open group is treated as unreachable, and the view
                    // falls back to an empty list.
                    if ((e as? AccountProblem)?.status in listOf(401, 403, 404)) {
                        group = null
                        rows = emptyList()
                        panel = "list"
                    }
                }
            } finally {
                if (current == epoch) busy = false
            }
        }
    }

    fun show() {
        panel = "list"
        refresh()
    }

    fun close() {
        if (!busy) {
            panel = null
            group = null
            message = null
        }
    }

    fun choose(value: String) {
        if (busy) return
        scope = value
        refresh()
    }

    fun refresh(more: Boolean = false) {
        val a = account
        if (a == null || !a.verified) {
            message = "Для работы с группами войдите в аккаунт."
            return
        }
        // run drops a call made while busy, so the rows are kept for the request in flight.
        if (busy) return
        // The cursor is used only for "more". A fresh load clears rows first, so entries from
        // another scope are not shown while it runs.
        val cursor = if (more) next else null
        if (!more) rows = emptyList()
        run {
            val response = account!!.objectRequest("groups?scope=$scope${if (cursor != null) "&after=$cursor" else ""}")
            val values = objects(response.getJSONArray("groups"))
            // With rows holding ids [a, b] and a page holding [b, c], the result is [a, b, c],
            // because distinctBy keeps the first occurrence of each id.
            rows = if (more) (rows + values).distinctBy { it.getString("id") } else values
            val token = response.optString("next")
            // optString yields "" for a missing key, so a blank or "null" token ends paging.
            next = token.takeIf { it.isNotBlank() && it != "null" }
        }
    }

    fun open(id: String) {
        if (busy) return
        group = null
        panel = "detail"
        run {
            // A malformed id makes UUID.fromString throw inside the block, and run then shows the
            // generic failure message.
            group = account!!.objectRequest("groups/${UUID.fromString(id.trim())}").getJSONObject("group")
        }
    }

    fun new() {
        if (busy) return
        // A fresh id per new(), so repeated create calls after one new() send the same id.
        draftId = UUID.randomUUID().toString()
        panel = "new"
        group = null
        message = null
    }

    fun create(data: JSONObject) = run {
        val response = account!!.objectRequest("groups", "POST", data.put("id", draftId))
        group = response.getJSONObject("group")
        panel = "detail"
    }

    fun action(name: String, data: JSONObject = JSONObject()) {
        val g = group ?: return
        run {
            val response = account!!.objectRequest(
                "groups/${g.getString("id")}",
                "POST",
                data.put("action", name).put("expected_revision", g.getLong("revision")),
            )
            group = response.optJSONObject("group")
            // A response without a group returns to the list with rows cleared. The list is not
            // reloaded here.
            if (group == null) {
                panel = "list"
                rows = emptyList()
            }
            message = "Изменения сохранены."
        }
    }

    fun definition(data: JSONObject) {
        val g = group ?: return
        run {
            val response = account!!.objectRequest(
                "groups/${g.getString("id")}/definitions",
                "POST",
                data.put("group_revision", g.getLong("revision")),
            )
            group = response.getJSONObject("group")
        }
    }

    fun assign(data: JSONObject) {
        val g = group ?: return
        run {
            val response = account!!.objectRequest(
                "groups/${g.getString("id")}/assignments",
                "POST",
                data.put("group_revision", g.getLong("revision")),
            )
            group = response.getJSONObject("group")
        }
    }

    /**
     * Reloads whichever of the detail or list panels is visible, and only when idle. The "new"
     * panel is left untouched.
     */
    fun resume() {
        when {
            panel == "detail" && !busy -> group?.optString("id")?.let(::open)
            panel == "list" && !busy -> refresh()
        }
    }
}
