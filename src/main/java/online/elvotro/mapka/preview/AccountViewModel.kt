/*
 * Holds the signed-in account state for a Compose UI and runs the account service calls behind it.
 * At start it loads saved credentials from AccountStore and re-checks them with the "me" request,
 * and it separately asks whether self-registration is offered. User actions go through operation,
 * which allows one at a time through busy and sends failures to handleError, where a 401 while
 * credentials are held signs the device out locally. accept saves a server response and marks it
 * verified, forget wipes it, and accessGeneration rises whenever the authority to act changes.
 */
package online.elvotro.mapka.preview

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = AccountStore(app.applicationContext)
    private val api = AccountApi()
    private val routingApi = RoutingApi()
    // Compose state, so hasSavedAccount read in composition follows logins and logouts.
    private var credentials by mutableStateOf<JSONObject?>(null)
    /**
     * Raised by accept when the token differs or was not yet verified, and by every forget;
     * nothing here lowers it.
     */
    var accessGeneration by mutableStateOf(0)
        private set
    var profile by mutableStateOf<AccountProfile?>(null); private set
    var verified by mutableStateOf(false); private set
    /**
     * Starts true, so operation refuses user actions until the startup load in init sets it false.
     */
    var busy by mutableStateOf(true); internal set
    var message by mutableStateOf<String?>(null); private set
    var registrationEnabled by mutableStateOf(false); private set
    var sessions by mutableStateOf(listOf<AccountSession>()); private set
    /**
     * Time in milliseconds of the last accept. For example, after an accept at 1000, refresh at
     * 25000 does nothing unless forced, because only 24000 ms have passed.
     */
    private var lastCheck = 0L

    init {
        viewModelScope.launch {
            try {
                credentials = withContext(Dispatchers.IO) { store.read() }
                if (credentials != null) refreshInternal()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope ends the load instead
                // of being treated as an unreadable store.
                throw e
            } catch (_: Exception) {
                // An entry that fails to load is wiped, so the next start does not fail on it
                // again.
                withContext(Dispatchers.IO) { store.clear() }
                credentials = null
                message = "Сохранённый вход недоступен. Войдите снова."
            } finally {
                busy = false
            }
        }
        viewModelScope.launch {
            try {
                // Sent without a token; any failure leaves registration switched off.
                val capabilities = api.request("capabilities")
                registrationEnabled = capabilities.optBoolean("self_registration_enabled", false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                registrationEnabled = false
            }
        }
    }

    val hasSavedAccount: Boolean get() = credentials != null
    /**
     * Null when there are no credentials, no "token" key, or only a blank one.
     */
    private fun token() = credentials?.optString("token")?.takeIf { it.isNotBlank() }

    private suspend fun accept(response: JSONObject) {
        // The user and token are parsed and checked before saving, so a malformed response throws
        // before the store or any state changes.
        val nextProfile = parseProfile(response.getJSONObject("user"))
        val nextToken = response.getString("token"); require(nextToken.isNotBlank())
        withContext(Dispatchers.IO) { store.save(response) }
        // The old token is compared here, before credentials is replaced. A refresh with the same
        // token while already verified leaves the generation as it is.
        val authorityChanged = token() != nextToken || !verified
        if (authorityChanged) accessGeneration++
        credentials = response
        profile = nextProfile
        verified = true
        lastCheck = System.currentTimeMillis()
    }

    // Returns the access generation from before the increment.
    private suspend fun forget(): Int = withContext(NonCancellable) {
        // NonCancellable lets the store wipe and the state reset finish even when the calling
        // coroutine is cancelled.
        GeoRuntime.sessionEnded()
        withContext(Dispatchers.IO) { store.clear() }
        credentials = null; profile = null; verified = false; sessions = emptyList()
        accessGeneration++
    }

    private suspend fun handleError(error: Exception) {
        // Only a 401 while credentials are held signs out. Other service errors show their own
        // message, and any other exception shows the connection message.
        if (error is AccountProblem && error.status == 401 && credentials != null) {
            forget()
            message = "Сеанс завершён или доступ отозван. Войдите снова."
        } else {
            message = if (error is AccountProblem) error.message else "Не удалось связаться с сервисом аккаунтов. Проверьте интернет. Карта доступна без входа."
        }
    }

    private fun operation(block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (busy) return
        busy = true; message = null
        viewModelScope.launch {
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { handleError(e) } finally { busy = false }
        }
    }

    private suspend fun refreshInternal() {
        val current = token() ?: return
        try {
            val response = api.request("me", token = current)
            // A logout or a new login during the request leaves nothing to merge into.
            if (token() != current) return
            // The stored credentials are copied and only "user" is replaced, so the token and
            // other fields are kept when accept saves them again.
            accept(JSONObject(credentials.toString()).put("user", response.getJSONObject("user")))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Cleared before handleError, so objectRequest and routeRequest send no token until a
            // later refresh succeeds.
            verified = false
            handleError(e)
        }
    }
    fun refresh(force: Boolean = false) { if (token() != null && (force || System.currentTimeMillis() - lastCheck > 30_000)) operation { refreshInternal() } }

    suspend fun objectRequest(
        path: String,
        method: String = "GET",
        data: JSONObject? = null
    ): JSONObject {
        // The token is attached only after verification; with an unchecked saved login the request
        // goes out without one.
        val current = if (verified) token() else null
        return try {
            api.request(path, method, data, current)
        } catch (e: AccountProblem) {
            // The sign-out runs only if the failing token is still the current one, so a late 401
            // after a new login leaves that new session alone.
            if (e.status == 401 && current != null && current == token()) handleError(e)
            throw e
        }
    }

    suspend fun routeRequest(
        data: JSONObject,
        path: String = "routing/route",
        method: String = "POST"
    ): JSONObject {
        // With a saved but unverified login, routing fails fast instead of going out anonymously.
        if (hasSavedAccount && !verified) throw AccountProblem(
            401,
            "Сначала подтвердите вход: откройте аккаунт и повторите подключение."
        )
        val current = if (verified) token() else null
        return try {
            routingApi.calculate(data, current, path, method)
        } catch (e: AccountProblem) {
            if (e.status == 401 && current != null && current == token()) handleError(e)
            throw e
        }
    }

    fun login(email: String, password: String) = operation {
        accept(api.request("login", "POST", JSONObject().put("email", email.trim()).put("password", password).put("device_name", "Android · ${Build.MANUFACTURER} ${Build.MODEL}")))
        message = "Вы вошли в аккаунт."
    }
    fun register(email: String, name: String) = operation {
        message = api.request("register", "POST", JSONObject().put("email", email.trim()).put("display_name", name.trim())).getString("message")
    }
    fun loadSessions() = operation {
        val items = api.request("sessions", token = token()).getJSONArray("sessions")
        sessions = List(items.length()) { index -> val item = items.getJSONObject(index); AccountSession(item.getString("id"), item.getString("device_name"), item.getBoolean("current"), item.getString("expires_at")) }
    }
    fun revokeSession(id: String) = operation {
        // Checked before the request: revoking this device's own session also wipes local state.
        val current = sessions.firstOrNull { it.id == id }?.current == true
        api.request("sessions/$id", "DELETE", token = token())
        if (current) forget() else sessions = sessions.filterNot { it.id == id }
        message = "Сеанс завершён."
    }
    fun revokeOthers() = operation { api.request("sessions/revoke-others", "POST", token = token()); sessions = sessions.filter { it.current }; message = "Другие сеансы завершены." }

    fun changePassword(old: String, new: String) = operation {
        // The response carries a new token, so accept raises accessGeneration and the cached
        // session list is dropped.
        accept(api.request("password", "POST", JSONObject().put("current_password", old).put("new_password", new), token()))
        sessions = emptyList(); message = "Пароль изменён. Другие сеансы завершены."
    }
    fun logout(all: Boolean = false) = operation {
        var serverEnded = true
        try {
            api.request(if (all) "logout-all" else "logout", "POST", token = token())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 counts as ended because the server no longer accepts the token. Other failures
            // leave the server state unknown, yet forget still runs below.
            serverEnded = e is AccountProblem && e.status == 401
        }
        forget()
        message = if (serverEnded) "Вы вышли из аккаунта."
        else "Вход удалён с этого телефона. Серверное завершение сеанса не подтверждено: нет связи. После нового входа можно завершить остальные сеансы."
    }
}

/**
 * is_admin and email_verified default to false when absent, while the other fields are required
 * and throw if missing.
 */
private fun parseProfile(json: JSONObject) = AccountProfile(json.getString("id"), json.getString("email"), json.getString("display_name"), json.optBoolean("is_admin"), json.optBoolean("email_verified"))
