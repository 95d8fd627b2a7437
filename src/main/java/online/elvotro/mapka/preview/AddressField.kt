/*
 * Composables for editing and showing a place's address stored as JSON. rememberAddressDraft keeps
 * an AddressDraft across recreation by saving it as a string. AddressField takes that state and
 * the current map point, moves the draft to the point, and runs a delayed reverse lookup through
 * AddressApi while enabled and the lifecycle is at least STARTED. It then renders the text fields,
 * status messages, a review prompt and a suggestion dialog, and each button or edit assigns
 * state.value a draft returned by an AddressDraft method. AddressDetails renders a saved address
 * read-only.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The draft is saved through saved() and rebuilt with AddressDraft.restore, so it survives
 * configuration changes and process recreation. initial is read only when no saved value exists
 * for this key, and a new key starts a fresh draft from initial.
 */
@Composable
internal fun rememberAddressDraft(
    key: String,
    initial: JSONObject?
): MutableState<AddressDraft> = rememberSaveable(
    key,
    stateSaver = Saver<AddressDraft, String>(
        save = { it.saved() },
        restore = { AddressDraft.restore(it) }
    )
) { mutableStateOf(AddressDraft.from(initial)) }

@Composable
internal fun AddressField(
    state: MutableState<AddressDraft>,
    latitude: Double,
    longitude: Double,
    enabled: Boolean
) {
    val api = remember { AddressApi() }
    val owner = LocalLifecycleOwner.current
    val lifecycle = owner.lifecycle
    // Holds whether the lifecycle is at least STARTED. It is used as a key of the lookup effect
    // below, so lookups stop when the screen goes into the background and start again when it
    // returns.
    val resumed = remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // Keyed on lifecycle, so a different owner moves the observer to its lifecycle, and disposal
    // removes it so it does not outlive the composable.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val target = addressPoint(latitude, longitude)
    val targetKey = target.toString()
    // These values are remembered per state object, so passing a different draft state resets the
    // retry count, the last looked-up key and the messages.
    val reloadCommand = remember(state) { mutableIntStateOf(0) }
    val failedKey = remember(state) { mutableStateOf<String?>(null) }
    val loading = remember(state) { mutableStateOf(false) }
    val message = remember(state) { mutableStateOf<String?>(null) }
    val showSuggestion = remember(state) { mutableStateOf(false) }

    // Any change to a key cancels the running block and starts it again. Moving the point
    // therefore cancels a pending or running lookup for the old point.
    LaunchedEffect(state, targetKey, reloadCommand.intValue, enabled, resumed.value) {
        loading.value = false
        if (!enabled || !resumed.value) return@LaunchedEffect
        state.value = state.value.moveTo(target)
        // The same point and retry count is looked up only once.
        val lookupKey = "$targetKey/${reloadCommand.intValue}"
        // failedKey is set after every finished lookup, successful or not, so a finished key is
        // never requested twice.
        if (lookupKey == failedKey.value) return@LaunchedEffect
        // Automatic lookups, where the count is 0, run only when the draft reports that this point
        // needs one. A retry skips that check.
        if (reloadCommand.intValue == 0 && !state.value.needsLookup(target)) return@LaunchedEffect
        message.value = null
        try {
            // A new point within this delay cancels the pending lookup.
            delay(550)
            loading.value = true
            val suggestion = api.reverse(target)
            // If the point changed while reverse was running, this throws, so a result for an old
            // point is never stored in the draft.
            ensureActive()
            state.value = state.value.receive(suggestion, target)
            failedKey.value = lookupKey
            message.value = when {
                suggestion == null -> "Адрес не найден. Можно указать ориентир или сохранить без адреса."
                else -> null
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a restart of the effect is not reported to the user
            // as a failed lookup.
            throw error
        } catch (_: Exception) {
            // Recording the key on failure stops automatic repeats, so after a failure only
            // Повторить starts another lookup.
            failedKey.value = lookupKey
            message.value = "Не удалось определить адрес. Введите его вручную или сохраните без адреса."
        } finally {
            loading.value = false
        }
    }

    val draft = state.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = draft.text,
            onValueChange = { state.value = state.value.edit(text = it, point = target) },
            label = { Text("Адрес") },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = draft.landmark,
            onValueChange = { state.value = state.value.edit(landmark = it, point = target) },
            label = { Text("Ориентир") },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        )
        if (loading.value) {
            Text(
                if (draft.needsReview(target)) {
                    "Уточняем адрес… Можно убрать прежний адрес и сохранить без него."
                } else {
                    "Уточняем адрес… Сохранение доступно уже сейчас."
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
        message.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (draft.needsReview(target)) {
            Text(
                "Точка переместилась. Проверьте прежний адрес перед использованием.",
                color = MaterialTheme.colorScheme.error
            )
            // This extra note appears only when the user has not edited the draft and an earlier
            // address exists.
            if (!draft.changed && draft.original != null) {
                Text(
                    "Без подтверждения прежний адрес останется для проверки и будет скрыт от читателей.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            MapkOutlinedButton(
                enabled = enabled,
                onClick = { state.value = state.value.confirmPoint(target) }
            ) {
                Text("Подтвердить адрес")
            }
        }
        // The suggestion is kept as a JSON string and shown only when addressMatches says it
        // belongs to the current point, so a suggestion for an earlier point stays hidden.
        draft.suggestion?.let { value ->
            val suggestion = JSONObject(value)
            if (addressMatches(suggestion, target)) {
                Text("Предложение по карте: ${suggestion.optString("text")}")
                MapkOutlinedButton(
                    enabled = enabled,
                    onClick = { showSuggestion.value = true }
                ) {
                    Text("Проверить")
                }
            }
        }
        MapkActions {
            // Disabled while loading. Raising reloadCommand restarts the lookup effect with a new
            // key.
            MapkTextButton(
                enabled = enabled && !loading.value,
                onClick = {
                    state.value = state.value.retry()
                    reloadCommand.intValue += 1
                    message.value = null
                }
            ) {
                Text("Повторить")
            }
            if (draft.value != null) {
                MapkTextButton(
                    enabled = enabled,
                    onClick = {
                        state.value = state.value.remove()
                        message.value = null
                    }
                ) {
                    Text("Убрать адрес")
                }
            }
        }
        // Addresses whose source is OpenStreetMap Nominatim get a note that they are approximate.
        if (draft.json?.optString("source") == "osm_nominatim") {
            Text(
                "Приблизительный адрес по OpenStreetMap. Проверьте дом и вход.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            "Адрес виден тем, кому доступно место объекта.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (showSuggestion.value) {
        // Confirming replaces the draft with the suggestion for the current point. Dismissing only
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { showSuggestion.value = false },
            title = { Text("Использовать найденный адрес?") },
            text = { Text("Можно проверить текст и при необходимости исправить перед сохранением.") },
            confirmButton = {
                MapkTextButton(
                    enabled = enabled,
                    onClick = {
                        state.value = state.value.useSuggestion(target)
                        showSuggestion.value = false
                    }
                ) {
                    Text("Использовать")
                }
            },
            dismissButton = {
                MapkTextButton(
                    onClick = { showSuggestion.value = false }
                ) {
                    Text("Отмена")
                }
            }
        )
    }
}

@Composable
internal fun AddressDetails(address: JSONObject?) {
    // Nothing is rendered for a null address. optString returns an empty string for missing keys,
    // so absent and blank fields are both skipped.
    if (address == null) return
    MapkSection("Адрес") {
        address.optString("text").takeIf(String::isNotBlank)?.let { Text(it) }
        address.optString("landmark").takeIf(String::isNotBlank)?.let { Text("Ориентир: $it") }
        if (address.optBoolean("needs_review")) {
            Text("Точка переместилась: адрес требует проверки.", color = MaterialTheme.colorScheme.error)
        }
        if (address.optString("source") == "osm_nominatim") {
            Text("Приблизительный адрес · © OpenStreetMap contributors", style = MaterialTheme.typography.bodySmall)
        }
    }
}
