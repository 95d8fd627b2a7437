/*
 * Renders the device-geolocation panel as a full-screen dialog and turns each user action into
 * calls on GeoRuntime, GeoViewModel, RoutingViewModel or the host callbacks. GeoScreens owns two
 * hoisted states: the mode key whose consent is being asked for, and a pending confirmation made
 * of a summary text and an action. Any section of geoScreensContent can write to either state, and
 * GeoScreens shows the matching AlertDialog. The when branch shown follows model.section, and the
 * tab menu both changes it and starts the loads that tab needs. GeoRecipients builds access rules
 * from picker state into a JSONArray, and geoAudience turns such arrays back into readable
 * audience text.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import java.util.UUID
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Full-screen geo dialog for the current [GeoViewModel] section, together with the permission
 * explanation dialog and the confirmation dialog it can raise.
 */
@Composable
fun GeoScreens(
    model: GeoViewModel,
    routing: RoutingViewModel,
    close: () -> Unit,
    permissions: (Boolean) -> Unit,
    center: (Double, Double) -> Unit,
    create: (Double?, Double?) -> Unit,
    openObject: (String) -> Unit,
    centerPoint: () -> Pair<Double, Double>,
) {
    // The section is read once per composition, so changing model.section from the tab menu
    // recomposes this function and the content gets the new branch.
    val section = model.section
    // Holds the mode key whose consent prompt is open, or null when no prompt is shown. The
    // content receives it as consentFor, so any button there can raise the prompt just by writing
    // a key.
    val explainState = remember { mutableStateOf(null as String?) }
    var explainFlag by explainState
    // Holds the confirmation being asked for: the first element is the question text and the
    // second is the action to run on "Да". Null means no confirmation dialog is shown.
    val detailsState = remember { mutableStateOf(null as Pair<String, () -> Unit>?) }
    var details by detailsState
    // Only the share mode survives configuration changes and starts as "live". The other states
    // reset, so any open dialog closes.
    val shareMode = rememberSaveable { mutableStateOf("live") }
    // Holds the feed whose audience is being edited in the "feeds" tab, or null to show the feed
    // list. It is plain remember, so it clears on configuration change, and every tab switch also
    // resets it.
    val accessFeed = remember { mutableStateOf(null as JSONObject?) }

    // Without the platform default width and window fitting, the dialog spans the whole screen and
    // draws under the system bars. That is why the content column applies safeDrawing insets and
    // IME padding itself.
    MapkDialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Both dialog states are passed down as MutableState objects rather than values, so
            // the content can open a prompt without a callback.
            geoScreensContent(close, model, routing, section, permissions, center, create, shareMode, accessFeed, explainState, detailsState, centerPoint, openObject)
        }
        // Copying the delegated state into a local val lets the compiler smart-cast it to non-null
        // inside the else branch.
        val flag = explainFlag
        if (flag == null) {
        } else {
            // The dialog title uses the human name looked up in GeoRuntime.flagNames, and its body
            // uses the matching GeoRuntime.explanations text; a missing explanation shows as
            // empty.
            val name = GeoRuntime.flagNames[flag]
            AlertDialog(
                onDismissRequest = { explainFlag = null },
                confirmButton = {
                    MapkTextButton(
                        onClick = { applyFlag(flag, permissions, explainState) },
                        content = { Text("Разрешить") },
                    )
                },
                dismissButton = { MapkTextButton(onClick = { explainFlag = null }, content = { Text("Отмена") }) },
                title = { Text("Разрешить: $name?") },
                text = { Text(GeoRuntime.explanations[flag].orEmpty()) },
            )
        }
        // The same local-copy pattern as for the consent prompt. Dismissing or pressing Отмена
        // only clears the state, so the stored action is dropped without running.
        val pending = details
        if (pending == null) {
        } else {
            val summary = pending.first
            val onConfirm = pending.second
            AlertDialog(
                onDismissRequest = { details = null },
                confirmButton = {
                    MapkTextButton(
                        onClick = { clearAndRun(onConfirm, detailsState) },
                        content = { Text("Да") },
                    )
                },
                dismissButton = { MapkTextButton(onClick = { details = null }, content = { Text("Отмена") }) },
                title = { Text("Подтверждение") },
                text = { Text(summary) },
            )
        }
    }
}

// Full device-geolocation panel: runtime consents, own position/routing,
// one-off points, live transmission, local recordings and local geofences.
// consentFor holds the mode whose consent has to be asked for first.
@Composable
private fun geoScreensContent(
    onBack: () -> Unit, model: GeoViewModel, routing: RoutingViewModel,
    section: String, requestLocation: (Boolean) -> Unit,
    onCenter: (Double, Double) -> Unit, onCreateObject: (Double, Double) -> Unit,
    shareMode: MutableState<String>, accessFeed: MutableState<JSONObject?>,
    consentFor: MutableState<String?>, confirmState: MutableState<Pair<String, () -> Unit>?>,
    zoneDefault: () -> Pair<Double, Double>, onNearbyOpen: (String) -> Unit
) {
    // Modifier order matters here. Insets and keyboard padding come before verticalScroll so they
    // stay fixed, while the page padding comes after it and scrolls with the content.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
        .imePadding().verticalScroll(rememberScrollState()).padding(MapkSpace.page),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        MapkPanelHeader(onBack); Text("Геолокация", style = MaterialTheme.typography.headlineMedium)
        // The people count comes from model.livePeople, and a trailing "+" is added when
        // model.liveMapMore is set. For example, 20 people with more available reads "Люди на
        // карте: 20+".
        if (GeoRuntime.signedIn) MapkTextButton(onClick = model::showPeople) { Text("Люди на карте: ${model.livePeople.size}${if (model.liveMapMore) "+" else ""}") }
        Text(GeoRuntime.status)
        // Guests are told that snapshots and broadcasts need an account; routing works for them
        // with its own permission.
        if (!GeoRuntime.signedIn) Text("Снимки позиции и трансляции требуют входа. Маршрут доступен гостю с отдельным разрешением на использование позиции.")
        GeoRuntime.message?.let { Message(it) }; model.message?.let { Message(it) }
        // Shown while GeoRuntime.pendingControl is set, to warn that a stop or settings change has
        // not reached the server yet.
        if (GeoRuntime.pendingControl) Text("Настройки/остановка на сервере ещё не подтверждены. Без связи последняя живая позиция может быть видна до 3 минут.")
        if (GeoRuntime.settingsSaving) Text("Сохраняем настройки на телефоне…")
        // Both the error text and the retry button appear only while settingsError is non-null.
        // The button retries through GeoRuntime.retrySettings.
        GeoRuntime.settingsError?.let { Text(it, color = MaterialTheme.colorScheme.error); MapkTextButton(onClick = GeoRuntime::retrySettings) { Text("Повторить") } }
        // The warning appears only when notification permission is missing and at least one of the
        // three background modes is allowed.
        if (!GeoRuntime.notificationPermission() && listOf("bg_live", "bg_record", "bg_zones").any { GeoRuntime.allowed(it) }) Text("Для выбранного фонового режима разрешите уведомления Android; пока он работает только с открытым приложением.")
        GeoRuntime.transmission?.let { Text(it) }; GeoRuntime.uploadStatus()?.let { Text(it) }
        // A single progress bar covers both busy sources, the runtime and the view model.
        if (GeoRuntime.busy || model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Stop all runs three steps in order: it stops every runtime mode, withdraws routing
        // consent and clears any track or feed drawn on the map.
        MapkOutlinedButton(onClick = { GeoRuntime.stopAll(); routing.consent(false); model.clearPlot() },
            modifier = Modifier.fillMaxWidth(),
            enabled = GeoRuntime.flags.values.any { it } || routing.gpsAllowed || routing.consentSaving || routing.navigationSession || routing.navigationAllowed || routing.rerouteAllowed || routing.backgroundAllowed || routing.navigationConsentSaving > 0,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Остановить всё") }
        // Each pair is a section key and its label. model.section must equal one of these keys,
        // because the first lookup below throws NoSuchElementException when nothing matches.
        val tabs = listOf("position" to "Моя позиция", "settings" to "Настройки", "share" to "Передать", "feeds" to "Передачи", "tracks" to "Мои пути", "zones" to "Зоны", "nearby" to "Рядом")
        var menuOpen by remember { mutableStateOf(false) }
        Box {
            MapkOutlinedButton(onClick = { menuOpen = true }, modifier = Modifier.fillMaxWidth()) { Text("${tabs.first { it.first == section }.second} ▾") }
            DropdownMenu(menuOpen, { menuOpen = false }) {
                // Picking a tab sets the section, closes the menu and leaves any access editor.
                // The feeds tab also reloads the list, and the share tab loads the recipient
                // options, but only for signed-in users.
                for ((key, label) in tabs) DropdownMenuItem(text = { Text(label) }, onClick = {
                    model.section = key; menuOpen = false; accessFeed.value = null
                    if (key == "feeds") model.list()
                    if (key == "share" && GeoRuntime.signedIn) model.loadOptions()
                })
            }
        }
        when (section) {
            "nearby" -> {
                Text("Показывает доступные вам объекты в радиусе 5 км. Сервер получает область поиска. Результаты не открывают закрытые объекты.")
                // requestNearbyFix either asks for "nearby" consent or requests a new fix; it
                // never searches by itself.
                MapkButton(onClick = { requestNearbyFix(requestLocation, consentFor) }) { Text("Обновить позицию") }
                // Searching needs the nearby consent, a fix that exists and reports fresh, and an
                // idle model. The == true comparison treats a null fix as not fresh.
                MapkButton(onClick = { model.findNearby() }, enabled = GeoRuntime.allowed("nearby") && GeoRuntime.fix?.fresh() == true && !model.busy) { Text("Найти рядом") }
                // The distance is truncated by toInt, so 149.9 shows as 149 м. Tapping a result
                // opens the object by id and then closes the panel through onBack.
                for (obj in model.nearby) MapkTextButton(onClick = { invokeWithId(onNearbyOpen, obj, onBack) }) { Text("${obj.getString("title")} · ${obj.getDouble("distance").toInt()} м") }
                // model.nearbyNext non-null means there is another page, and findNearby(true)
                // requests it.
                if (model.nearbyNext != null) MapkTextButton(onClick = { model.findNearby(true) }, enabled = !model.busy) { Text("Показать ещё") }
            }
            "tracks" -> {
                // The name is plain remember, so it resets to "Мой путь" after a configuration
                // change. Edits longer than 80 characters are rejected whole rather than cut:
                // pasting 100 characters leaves the field unchanged.
                val nameState = remember { mutableStateOf("Мой путь") }; var name by nameState; OutlinedTextField(value = name, onValueChange = { if (it.length <= 80) name = it },
                    Modifier.fillMaxWidth(), label = { Text("Название записи") })
                Text("Локальные записи зашифрованы и хранятся до 30 дней, до 10000 измерений на запись. При смене аккаунта не передаются другому пользователю.")
                // Start or stop follows GeoRuntime.recording. Start is enabled only for a
                // non-blank name, and onRecordClicked still checks the "record" consent first.
                if (GeoRuntime.recording == null) MapkButton(onClick = {
                    onRecordClicked(requestLocation, consentFor, nameState)
                }, enabled = name.isNotBlank()) { Text("Начать запись") }
                else MapkButton(onClick = GeoRuntime::stopTrack) { Text("Остановить запись") }
                // Lists the recordings held in GeoRuntime.tracks; each card shows the name and the
                // creation time formatted by geoTime.
                for (obj in GeoRuntime.tracks) MapkCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(obj.getString("name"), style = MaterialTheme.typography.titleMedium); Text(geoTime(obj.getLong("created")))
                        // plotTrack draws the recording, centres the map on its first point and
                        // closes the panel.
                        MapkTextButton(onClick = { plotTrack(obj, model, onBack, onCenter) }) { Text("Показать на карте") }
                        // Uploading is offered only when signed in. Without the "upload" consent
                        // the first tap only opens the consent prompt, and a later tap asks for
                        // confirmation before GeoRuntime.queueUpload runs.
                        if (GeoRuntime.signedIn) MapkTextButton(onClick = {
                            if (!GeoRuntime.allowed("upload")) consentFor.value = "upload"
                            else confirmState.value = "Сохранить эту запись целиком на нашем сервере на 30 дней? Сначала она будет доступна только вам. Передача другим — отдельное действие." to { GeoRuntime.queueUpload(obj) }
                        }, enabled = !GeoRuntime.busy) { Text("Загрузить как путь") }
                        // Deleting removes the local recording and also clears the map plot, so a
                        // deleted track is not left drawn.
                        MapkTextButton(onClick = { confirmState.value = "Удалить запись только с этого телефона? Ранее загруженная серверная копия удаляется отдельно в «Мои передачи»." to { GeoRuntime.deleteTrack(obj.getString("id")); model.clearPlot() } }) { Text("Удалить") }
                    }
                }
            }
            "feeds" -> {
                Row {
                    // The checkbox writes through model.displayLivePeople and reads
                    // model.showLivePeople.
                    Checkbox(model.showLivePeople, onCheckedChange = model::displayLivePeople)
                    Text("Доступные живые позиции на карте", Modifier.padding(top = 12.dp))
                }
                Text("Трансляции с разрешённым вам доступом появляются автоматически и обновляются примерно каждые 15 секунд. Ваш GPS для их просмотра не нужен. Фильтры объектов на людей не влияют.", style = MaterialTheme.typography.bodySmall)
                model.liveMapMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (model.liveMapBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Refreshing is disabled while a live-map load is running, so loads do not
                // overlap.
                MapkTextButton(onClick = model::refreshLivePeople, enabled = !model.liveMapBusy) { Text("Обновить выбранные") }
                // A non-null accessFeed switches this tab from the feed list to the audience
                // editor for that one feed.
                if (accessFeed.value != null) {
                    val feed = accessFeed.value!!
                    Text("Доступ: ${feed.getString("title")}", style = MaterialTheme.typography.titleLarge)
                    // GeoRecipients is keyed by the feed id, so opening another feed resets every
                    // draft field. A feed without "grants" starts from an empty rule list.
                    GeoRecipients(model, feed.optJSONArray("grants") ?: JSONArray(), feed.getString("id"), "Сохранить аудиторию", !model.busy) { rules, description ->
                        confirmState.value = "Изменить доступ к этой ${if (feed.getString("kind") == "track") "истории пути" else "передаче"}? Получатели: $description. Публикация записи открывает весь её сохранённый путь." to { model.action(feed, "access", rules); accessFeed.value = null }
                    }
                    MapkTextButton(onClick = { accessFeed.value = null }) { Text("Отмена") }
                } else {
                    // The "Доступные мне" (available to me) list is open to guests; "Мои передачи"
                    // (my transmissions) is offered only to signed-in users.
                    MapkActions { MapkTextButton(onClick = { model.list("available") }, enabled = !model.busy) { Text("Доступные мне") }
                        if (GeoRuntime.signedIn) MapkTextButton(onClick = { model.list("mine") }, enabled = !model.busy) { Text("Мои передачи") } }
                    Text("Разовая точка — снимок с указанным временем. Живая позиция скрывается без новых измерений через 3 минуты. История доступна отдельно.")
                    for (obj in model.feeds) MapkCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The kind label maps "live" and "track" to their own labels, and
                            // every other kind is shown as a one-off point.
                            Text(obj.getString("title"), style = MaterialTheme.typography.titleMedium); Text("${obj.getString("owner_name")} · ${when (obj.getString("kind")) { "live" -> "Трансляция"; "track" -> "Запись пути"; else -> "Разовая точка" }}")
                            Text("Срок: ${obj.getString("expires_at")}")
                            if (!obj.optBoolean("active")) Text("Не передаёт актуальную позицию")
                            if (obj.optBoolean("stale")) Text("Измерение не свежее: смотрите время точки")
                            // When a point is present, its time is formatted by geoTime and its
                            // accuracy is truncated to whole metres.
                            obj.optJSONObject("point")?.let { Text("${geoTime(it.getLong("time"))} · ±${it.getDouble("accuracy").toInt()} м") }
                            // Showing the last point is possible only for active feeds.
                            MapkTextButton(onClick = { model.open(obj) }, enabled = !model.busy && obj.optBoolean("active")) { Text("Показать последнюю точку") }
                            // Owner-only controls: audience, access editing, stop for live feeds,
                            // and delete.
                            if (obj.optBoolean("is_owner")) {
                                // The audience text prefers the server's "audience" string and,
                                // when that is blank, builds one locally from the feed's grants.
                                val audience = obj.optString("audience").ifBlank { geoAudience(obj.optJSONArray("grants") ?: JSONArray(), model) }
                                Text("Получатели: $audience")
                                // Loads the recipient options first so group and definition names
                                // can resolve, then opens the editor for this feed.
                                MapkTextButton(onClick = { editFeedAccess(model, obj, accessFeed) }, enabled = !model.busy) { Text("Изменить доступ") }
                                // The stop action goes to the server first; local live transmission
                                // stops too when this feed is the one being sent.
                                if (obj.getString("kind") == "live") MapkTextButton(onClick = { model.action(obj, "stop"); if (obj.getString("id") == GeoRuntime.activeLiveId) GeoRuntime.stopLive() }, enabled = !model.busy) { Text("Остановить") }
                                // Delete only acts on the server record through model.action after
                                // confirmation; the text says any phone copy stays.
                                MapkTextButton(onClick = { confirmState.value = "Удалить эту серверную запись и прекратить доступ к ней? Копия на телефоне, если есть, останется." to { model.action(obj, "delete") } }, enabled = !model.busy) { Text("Удалить") }
                            }
                        }
                    }
                    // model.next non-null means more feeds exist, and list(more = true) requests
                    // them.
                    if (model.next != null) MapkButton(onClick = { model.list(more = true) }, enabled = !model.busy) { Text("Показать ещё") }
                    MapkTextButton(onClick = { model.list() }, enabled = !model.busy) { Text("Обновить") }
                    // Shows the feed opened with "Показать последнюю точку" (show last point). For
                    // tracks it adds the point count and the filtered distance from geoDistance.
                    model.selected?.let {
                        Text("Открыто: ${it.getString("title")}")
                        if (it.getString("kind") == "track") Text("${model.points.size} измерений · ${geoDistance(model.points)}")
                        // The map is centred on the first point of model.plotted after
                        // plotSelected runs; if nothing was plotted the map is not moved, but the
                        // panel still closes.
                        MapkButton(onClick = {
                            model.plotSelected()
                            model.plotted.firstOrNull()?.let { point -> onCenter(point.getDouble("latitude"), point.getDouble("longitude")) }
                            onBack()
                        }) { Text("Нарисовать") }
                    }
                }
            }
            "share" -> {
            // Guests see only an explanation here, while the stop button further down is shown to
            // everyone.
            if (!GeoRuntime.signedIn) Text("Войдите в аккаунт для передачи позиции. Собственное положение и локальная запись работают без входа.")
            else {
                MapkSectionTitle("Режим передачи")
                MapkActions {
                // The chip keys "live" and "point" also serve as the consent keys checked by
                // GeoRuntime.allowed.
                listOf("live" to "Трансляция движения", "point" to "Разовая точка").forEach { (key, text) ->
                    MapkFilterChip(selected = shareMode.value == key, onClick = { shareMode.value = key }, label = { Text(text) })
                }
                }
                // Each share mode needs its own consent, so switching chips can bring this button
                // back.
                if (!GeoRuntime.allowed(shareMode.value)) MapkButton(onClick = { consentFor.value = shareMode.value }) { Text("Разрешить") }
                MapkSectionTitle("Свежая позиция")
                val fix = GeoRuntime.fix
                // Three states are told apart: no fix, a stale fix, and a fresh fix with its time
                // and accuracy in whole metres.
                Text(if (fix == null) "Позиция пока не получена. Передача ещё не запущена." else if (!fix.fresh()) "Позиция устарела. Получите новое измерение перед передачей." else "Измерено: ${geoTime(fix.time)} · точность ±${fix.accuracy.toInt()} м", style = MaterialTheme.typography.bodyMedium)
                // onRequestClicked asks for consent for the current share mode if it is missing;
                // otherwise it requests a new fix.
                MapkTonalButton(onClick = { onRequestClicked(requestLocation, shareMode, consentFor) }) { Text("Обновить и повторно проверить точность") }
                // Title and minutes use rememberSaveable, so unlike the track name they survive
                // configuration changes. The minutes stay a string until onShareClicked parses
                // them.
                val labelState = rememberSaveable { mutableStateOf("Моя позиция") }; var label by labelState; val minutesState = rememberSaveable { mutableStateOf("60") }; var minutes by minutesState
                OutlinedTextField(label, { if (it.length <= 80) label = it }, Modifier.fillMaxWidth(), label = { Text("Название передачи") })
                MapkSectionTitle("Срок доступа")
                MapkActions {
                // Only these four minute values can be chosen, and the keys double as the minutes
                // passed to GeoRuntime.share.
                listOf("15" to "15 минут", "60" to "1 час", "480" to "8 часов", "1440" to "24 часа").forEach { (key, text) ->
                    MapkFilterChip(selected = minutes == key, onClick = { minutes = key }, label = { Text(text) })
                }
                }
                // The background note checks both the bg_live consent and the Android notification
                // permission. Either one missing means sharing runs only while the app is open.
                if (shareMode.value == "live") Text(if (GeoRuntime.allowed("bg_live") && GeoRuntime.notificationPermission()) "Передача продолжится при свёрнутом приложении с уведомлением Android." else "Сейчас передача работает с открытым приложением. Для выключенного экрана отдельно разрешите фоновую трансляцию в настройках.", style = MaterialTheme.typography.bodySmall)
                MapkSectionTitle("Получатели")
                // The confirmation text is built when the recipients are submitted, with the
                // minutes chosen at that moment. The share itself runs only after "Да" and reads
                // mode, title and minutes from their states again at that moment.
                val rulesAction = { rules: JSONArray, description: String ->
                    confirmState.value = "${if (shareMode.value == "live") "Начать передачу движения" else "Передать снимок позиции"} на $minutes мин.?\nПолучатели: $description. Сервер получит координаты, время и точность. История пути не записывается. Группы и назначения определяют аудиторию динамически." to {
                        onShareClicked(rules, description, shareMode, labelState, minutesState)
                    }
                }
                // The fixed key "share" keeps the recipient form state across mode switches.
                // Submitting needs the mode consent, a fresh fix, an idle runtime and a non-blank
                // title.
                GeoRecipients(model, JSONArray(), "share", if (shareMode.value == "live") "Начать трансляцию" else "Передать точку",
                    GeoRuntime.allowed(shareMode.value) && GeoRuntime.fix?.fresh() == true && !GeoRuntime.busy && label.isNotBlank(), rulesAction)
            }
            MapkOutlinedButton(onClick = GeoRuntime::stopLive) { Text("Остановить текущую передачу и удалить активную точку") }
            }
            "zones" -> {
                Text("Круговые зоны проверяются на телефоне. Переход фиксируется только когда положение определено достаточно точно; события не передаются другим автоматически.")
                if (GeoRuntime.zonesRunning) MapkButton(onClick = GeoRuntime::stopZones) { Text("Остановить проверку зон") }
                else MapkButton(onClick = { onZonesClicked(requestLocation, consentFor) }) { Text("Запустить проверку зон") }
                // The map centre is read once when the zones branch enters composition. Later map
                // moves do not update the fields until the tab is left and reopened.
                val center = remember { zoneDefault() }
                var name by remember { mutableStateOf("") };
                // Coordinates are held as text so a half-typed value such as "55." can stay in the
                // field.
                var lat by remember { mutableStateOf(center.first.toString()) };
                var lon by remember { mutableStateOf(center.second.toString()) }
                var radius by remember { mutableStateOf("300") }
                var duration by remember { mutableStateOf("5") }
                var zoneError by remember { mutableStateOf<String?>(null) }
                OutlinedTextField(name, { if (it.length <= 80) name = it }, Modifier.fillMaxWidth(), label = { Text("Название зоны") })
                Text("Начальная точка — центр карты. Можно уточнить координаты.")
                OutlinedTextField(lat, { if (it.length <= 24) lat = it }, Modifier.fillMaxWidth(), label = { Text("Широта") })
                OutlinedTextField(lon, { if (it.length <= 24) lon = it }, Modifier.fillMaxWidth(), label = { Text("Долгота") })
                OutlinedTextField(radius, { if (it.length <= 24) radius = it }, Modifier.fillMaxWidth(), label = { Text("Радиус, 100–10000 м") })
                OutlinedTextField(duration, { if (it.length <= 24) duration = it }, Modifier.fillMaxWidth(), label = { Text("Пребывание, 1–120 минут") })
                // A comma is turned into a dot only in latitude and longitude, so "55,75" parses
                // but a radius of "300,5" or a duration of "5.5" fails. Any exception, from
                // parsing or from saveZone, shows the single generic error.
                MapkButton(onClick = {
                    try {
                        GeoRuntime.saveZone(name, lat.replace(',', '.').toDouble(), lon.replace(',', '.').toDouble(), radius.toDouble(), duration.toInt())
                        // Only the name is cleared after a save, so several zones can be added
                        // around the same coordinates.
                        name = ""; zoneError = null
                    } catch (_: Exception) { zoneError = "Проверьте координаты, радиус и время." }
                }, enabled = name.isNotBlank()) { Text("Сохранить зону") }
                zoneError?.let { Text(it) }
                for (zone in GeoRuntime.zones) MapkCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Row {
                            Text(zone.getString("name"), Modifier.weight(1f))
                            // The switch reads the zone's "enabled" value and writes the change
                            // straight to GeoRuntime.toggleZone, with no confirmation.
                            Switch(zone.optBoolean("enabled"), { GeoRuntime.toggleZone(zone.getString("id"), it) })
                        }
                        Text("Радиус ${zone.getDouble("radius").toInt()} м")
                        // Centres the map on the zone's latitude and longitude, then closes the
                        // panel.
                        MapkTextButton(onClick = { invokeWithCoordinates(onCenter, zone, onBack) }) { Text("На карту") }
                        MapkTextButton(onClick = { confirmState.value = "Удалить эту зону?" to { GeoRuntime.deleteZone(zone.getString("id")) } }) { Text("Удалить") }
                    }
                }
                Text("Последние события", style = MaterialTheme.typography.titleLarge)
                // Events are listed in the reverse of their stored order; each line shows the
                // zone, the event kind and its time.
                for (event in GeoRuntime.events.asReversed()) Text("${event.getString("zone")}: ${event.getString("kind")} · ${geoTime(event.getLong("time"))}")
                // The method reference is stored as the confirmation action and runs only after
                // "Да".
                MapkTextButton(onClick = { confirmState.value = "Удалить локальную историю событий зон?" to GeoRuntime::clearEvents }) { Text("Очистить локальную историю") }
            }
            "position" -> {
                val fix = GeoRuntime.fix
                Text(
                    if (fix == null) "Позиция пока не получена." else "${fix.latitude}, ${fix.longitude}\nТочность: ±${fix.accuracy.toInt()} м\nИзмерено: ${geoTime(fix.time)}",
                )
                if (fix != null && !fix.fresh()) Text("Позиция устарела. Дождитесь нового измерения.")
                MapkButton(onClick = { onOwnClicked(requestLocation, consentFor) }) { Text("Обновить позицию") }
                // Showing on the map needs a fix that exists, reports fresh, and the "own"
                // consent.
                if (fix != null && fix.fresh() && GeoRuntime.allowed("own")) MapkButton(onClick = { useFix(onCenter, fix, onBack) }) { Text("Показать на карте") }
                Row {
                    // Without the "own" consent, ticking only opens the consent prompt. The box
                    // stays as it was because it reads GeoRuntime.follow.
                    Checkbox(GeoRuntime.follow, {
                        if (!GeoRuntime.allowed("own")) consentFor.value = "own"
                        else GeoRuntime.changeFollow(it)
                    })
                    Text("Следовать за моей позицией")
                }
                // With the "create" consent a fresh fix creates the object at once and a stale one
                // is requested again; without it consent is asked and nothing is created.
                MapkButton(onClick = { onCreateClicked(fix, requestLocation, onCreateObject, onBack, consentFor) }) { Text(if (fix != null && fix.fresh()) "Создать объект здесь" else "Получить точку для объекта") }
            }
            "settings" -> {
                // The settings tab holds routing consent, navigation settings, one card per
                // GeoRuntime mode and a button that opens the Android permissions request.
                Text("Каждый режим включается отдельно. Разрешение — ещё не запуск трансляции, записи или зон. Остановка не удаляет ранее сохранённую историю или разовые точки.")
                RoutingConsent(routing)
                NavigationSettings(routing, requestLocation)
                // Turning a mode on goes through its consent prompt; turning it off is immediate.
                for ((key, label) in GeoRuntime.flagNames) MapkCard(Modifier.fillMaxWidth()) { GeoModeContent(key, label, consentFor) }
                // Calls the permission callback with false, the same value the fix-request
                // handlers pass.
                MapkTextButton(onClick = { requestLocation(false) }) { Text("Разрешения Android") }
            }
        }

    }
}


/**
 * Takes epoch milliseconds, as Date(Long) expects, and formats them with the default locale's
 * short date and time style.
 */
fun geoTime(time: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time))

/**
 * Renders one consent card. Its switch reflects GeoRuntime.allowed(mode), so after switching on it
 * stays off until the consent prompt is confirmed.
 */
@Composable
private fun ColumnScope.GeoModeContent(mode: String, title: String, consentFor: MutableState<String?>) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = title, modifier = Modifier.weight(1f))
            Switch(checked = GeoRuntime.allowed(mode), onCheckedChange = { onAllowedChanged(mode, consentFor, it) })
        }
        Text(if (GeoRuntime.allowed(mode)) "Разрешено" else "Выключено", style = MaterialTheme.typography.labelMedium)
        // Keyed by mode so each card keeps its own expanded flag even though all cards are built
        // by the same loop.
        var expanded by remember(mode) { mutableStateOf(false) }
        MapkTextButton(onClick = { expanded = !expanded }) {
            Text(if (expanded) "Свернуть описание" else "Что разрешает этот режим")
        }
        // A mode with no explanation shows an empty text.
        if (expanded) Text(GeoRuntime.explanations[mode] ?: "", style = MaterialTheme.typography.bodySmall)
    }
}

private fun boolFlagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun trackName(state: MutableState<String>): String = state.value

// Turning a mode on goes through the permission prompt; turning it off clears the flag directly.
private fun onAllowedChanged(mode: String, consentFor: MutableState<String?>, enabled: Boolean) {
    if (enabled) askConsent(consentFor, mode) else GeoRuntime.setFlag(mode, false)
}

/**
 * Without the "own" consent this only asks for it. Otherwise it calls the permission callback with
 * false and then asks GeoRuntime for a new fix.
 */
private fun onOwnClicked(onOwn: (Boolean) -> Unit, consentFor: MutableState<String?>) {
    if (!GeoRuntime.allowed("own")) askConsent(consentFor, "own")
    else { onOwn(false); GeoRuntime.requestFix() }
}

private fun onCreateClicked(
    latestFix: GeoFix?,
    onStatus: (Boolean) -> Unit,
    onPoint: (Double, Double) -> Unit,
    onView: () -> Unit,
    consentFor: MutableState<String?>
) {
    // The object is created at the fix coordinates and then the panel is closed through onView. A
    // stale or missing fix instead requests a new one.
    if (!GeoRuntime.allowed("create")) askConsent(consentFor, "create")
    else if (latestFix?.fresh() == true) {
        onPoint(latestFix.latitude, latestFix.longitude)
        onView()
    } else {
        onStatus(false)
        GeoRuntime.requestFix()
    }
}

private fun updateText(value: String, hint: MutableState<String>) {
    assignState(hint, value)
}

/**
 * Passes the fix coordinates to the map callback and then closes the panel, in that order.
 */
private fun useFix(
    onPoint: (Double, Double) -> Unit,
    fix: GeoFix,
    onView: () -> Unit
) {
    onPoint(fix.latitude, fix.longitude)
    onView()
}

/**
 * Checks the consent for whichever share mode is selected, "live" or "point", so consent for one
 * mode does not cover the other.
 */
private fun onRequestClicked(onStatus: (Boolean) -> Unit, mode: MutableState<String>, consentFor: MutableState<String?>) {
    if (GeoRuntime.allowed(stateString(mode))) {
        onStatus(false)
        GeoRuntime.requestFix()
    } else askConsent(consentFor, stateString(mode))
}

private fun titleText(state: MutableState<String>): String = state.value

private fun onTextChanged(value: String, count: MutableState<String>) {
    setTextState(count, value)
}

private fun minutesText(state: MutableState<String>): String = state.value

private fun onShareClicked(
    grants: JSONArray,
    audience: String,
    mode: MutableState<String>,
    title: MutableState<String>,
    minutes: MutableState<String>
) {
    // toInt throws NumberFormatException when the minutes text is blank or not a whole number. The
    // title is trimmed but the minutes are not.
    GeoRuntime.share(stateString(mode), titleText(title).trim(), minutesText(minutes).toInt(), grants, audience)
}

/**
 * Loads the options before opening the editor so geoAudience can name groups and definitions in
 * the existing grants.
 */
private fun editFeedAccess(model: GeoViewModel, feed: JSONObject, accessFeed: MutableState<JSONObject?>) {
    model.loadOptions()
    setAccessFeed(accessFeed, feed)
}

/**
 * The track starts under the current name as typed, untrimmed; the start button already requires
 * it to be non-blank.
 */
private fun onRecordClicked(onStatus: (Boolean) -> Unit, consentFor: MutableState<String?>, nameState: MutableState<String>) {
    if (!GeoRuntime.allowed("record")) askConsent(consentFor, "record")
    else { onStatus(false); GeoRuntime.startTrack(trackName(nameState)) }
}

/**
 * Without the "zones" consent this only asks for it; otherwise it calls the permission callback
 * with false and starts the zone checks.
 */
private fun onZonesClicked(onStatus: (Boolean) -> Unit, consentFor: MutableState<String?>) {
    if (!GeoRuntime.allowed("zones")) askConsent(consentFor, "zones")
    else { onStatus(false); GeoRuntime.startZones() }
}

/**
 * Reads the stored points for the track id and plots them under a label of the track name plus its
 * filtered distance. It then centres on the first point if there is one and closes the panel.
 */
private fun plotTrack(track: JSONObject, model: GeoViewModel, onTrackPlotted: () -> Unit, onCenterRequested: (Double, Double) -> Unit) {
    val points = GeoRuntime.trackPoints(track.getString("id"))
    model.plotLocal("${track.getString("name")} · ${geoDistance(points)}", points)
    points.firstOrNull()?.let { onCenterRequested(it.getDouble("latitude"), it.getDouble("longitude")) }
    onTrackPlotted()
}

private fun hintText(state: MutableState<String>): String = state.value

private fun noteText(state: MutableState<String>): String = state.value

private fun labelText(state: MutableState<String>): String = state.value

private fun valueText(state: MutableState<String>): String = state.value

	private fun readStateText(state: MutableState<String?>): String? {
	    return state.value
	}

	private fun readStateText2(state: MutableState<String?>): String? {
		return state.value
	}

	/**
	 * The also block runs the follow-up action after the map is centred; the expression's value is
	 * Unit.
	 */
	private fun invokeWithCoordinates(
	    center: (Double, Double) -> Unit,
	    value: JSONObject,
	    action: () -> Unit
	) = center(value.getDouble("latitude"), value.getDouble("longitude")).also {
		action()
	}

	/**
	 * With the "nearby" consent it calls the permission callback with false and then requests a
	 * fix; without it, it only sets the consent prompt to "nearby".
	 */
	private fun requestNearbyFix(
	    action: (Boolean) -> Unit,
	    state: MutableState<String?>,
	) {
		when {
			GeoRuntime.allowed("nearby") -> action(false).run {
			    GeoRuntime.requestFix()
			}
			else ->
				   setStringState(state, "nearby")
		}
	}

	/**
	 * Opens the object by its "id" first, then runs the follow-up, which in this file closes the
	 * panel.
	 */
	private fun invokeWithId(
		action: (String) -> Unit,
		value: JSONObject,
		block: () -> Unit
	): Unit = action(value.getString("id")).also{ block() }

	/**
	 * Grants the flag before the prompt closes. Background modes and zone_notifications then call
	 * the permission callback with true, and the other modes call it with false.
	 */
	private fun applyFlag(
	    value: String,
	    action: (Boolean) -> Unit,
	    state: MutableState<String?>,
	) {
	    GeoRuntime.setFlag(value, true)
	    setStringState(state, null)
	    // "upload" leaves the callback untouched
	    if (value.startsWith("bg_") || value == "zone_notifications") action(true)
	    else if (value != "upload") action(false)
	}

	/**
	 * Clears the confirmation state before running the action, so the dialog disappears even if
	 * the action throws.
	 */
	private fun clearAndRun(onConfirm: () -> Unit, confirmState: MutableState<Pair<String, () -> Unit>?>){
		setPairState(confirmState, null)
		onConfirm()
    }
	/**
	 * Adds up the track length from consecutive point pairs and keeps only pairs that look
	 * reliable. The coordinates go to GeoRuntime.distance, and the sum is divided by 1000 and
	 * shown as kilometres.
	 */
	fun geoDistance(points: List<JSONObject>): String {
		var distance = 0.0
		points.zipWithNext().forEach { (previous, current) ->
			val elapsed = current.getLong("time") - previous.getLong("time")
			// A pair is skipped when its time gap is zero, negative or over two minutes, or when
			// either point reports an accuracy above 100. This is why gaps in a recording add
			// nothing to the total.
			if (
				elapsed !in 1..120_000 ||
				previous.getDouble("accuracy") > 100 ||
				current.getDouble("accuracy") > 100
			) return@forEach
			val segment = GeoRuntime.distance(
				previous.getDouble("latitude"), previous.getDouble("longitude"),
				current.getDouble("latitude"), current.getDouble("longitude")
			)
			// The speed is the segment divided by the gap in seconds. For example, 50 over 10 000
			// ms gives 5 and is counted, while 200 over 1 000 ms gives 200 and is dropped.
			val speed = segment / (elapsed / 1000.0)
			if (speed < 100) distance += segment
		}
		// Formats with two decimals in the default locale, so the decimal mark may be a comma. A
		// total of 1234.5 shows as "около 1.23 км" or "около 1,23 км" depending on the locale.
		return "около ${String.format("%.2f", distance / 1000)} км по качественным измерениям; разрывы не учитываются"
	}

	/**
	 * An empty array reads as "Только я" (only me). Rules are joined with "; ИЛИ " (or), and each
	 * rule's conditions follow it with " И " (and), described by calling this function again on a
	 * one-element array.
	 */
	fun geoAudience(rules: JSONArray, model: GeoViewModel): String {
    return if (rules.length() == 0) "Только я" else rules.objects().joinToString("; ИЛИ ") { rule ->
        val kind = rule.getString("principal_kind")
        val value = rule.optString("principal_id")
        // Group and definition names come from model.options; when the options are not loaded, ids
        // are shown in their place.
        val options = model.options
        val groups = options?.optJSONArray("groups")?.objects().orEmpty()
        val selectedGroup = groups.find { it.getString("id") == value }
        val definition = options?.optJSONArray("definitions")?.objects()?.find { it.getString("id") == value }
        // A blank group_id or the literal text "null" counts as having no group. A group id that
        // is not in the options is shown as the raw id.
        val definitionGroup = definition?.optString("group_id")?.takeUnless { it.isBlank() || it == "null" }?.let { id -> groups.find { it.getString("id") == id }?.optString("name") ?: id }
        // A user is shown by the email found in model.people, or by "Человек" plus the id. Kinds
        // other than user, group and public are treated as definitions, and only "attribute"
        // appends "= value".
        val subject = when (kind) {
            "user" -> model.people.find { it.getString("id") == value }?.getString("email") ?: "Человек $value"
            "group" -> "Группа «${selectedGroup?.optString("name") ?: value}»"
            "public" -> "Все, включая гостей"
            else -> "${definition?.optString("name") ?: value}${if (definitionGroup == null)" (общая роль/свойство)" else " (группа «$definitionGroup»)"}${if (kind == "attribute") " = ${rule.optString("value")}" else ""}"
        }
        subject + rule.optJSONArray("conditions")?.objects()?.joinToString("") { condition -> " И ${geoAudience(JSONArray().put(condition), model)}" }.orEmpty()
    }
}

/**
 * Edits a list of access rules plus one draft rule and hands the result to submit as JSON with its
 * text description. All form state is remembered under key, so a new key starts a fresh form from
 * initial.
 */
@Composable
private fun GeoRecipients(model: GeoViewModel, initial: JSONArray, key: String, submitLabel: String, enabled: Boolean, submit: (JSONArray, String) -> Unit) {
    val existing = remember(key) { initial.objects().map(::parseGeoAccessRule) }
    val rules = remember(key) { mutableStateListOf<GeoAccessRule>().apply { addAll(existing) } }
    // A random id for this form instance. model.person carries it, so a person lookup result is
    // applied only to the form that asked for it.
    val ownerKey = remember(key) { UUID.randomUUID().toString() }
    val connectionQueryState = remember(key) { mutableStateOf("") }; var connectionQuery by connectionQueryState
    val kindState = remember(key) { mutableStateOf("user") }; var kind by kindState
    val identityState = remember(key) { mutableStateOf("") }; var identity by identityState
    val locationState = remember(key) { mutableStateOf("") }; var location by locationState
    val groupWhenState = remember(key) { mutableStateOf("group") }; var groupWhen by groupWhenState
    val groupIdentityState = remember(key) { mutableStateOf("") }; var groupIdentity by groupIdentityState
    val groupLocationState = remember(key) { mutableStateOf("") }; var groupLocation by groupLocationState
    val errorState = remember(key) { mutableStateOf<String?>(null) }; var error by errorState
    val groupRecipients = remember(key) { mutableStateListOf<Recipient>() }
    val groups = model.options?.optJSONArray("groups")?.objects().orEmpty()
    val definitions = model.options?.optJSONArray("definitions")?.objects().orEmpty()
    // Runs again whenever model.personResult changes. A result meant for another form, or a null
    // result, is ignored; otherwise the found person becomes the draft user recipient and the
    // email field is cleared.
    LaunchedEffect(ownerKey, model.personResult) {
        if (model.personForm != ownerKey) return@LaunchedEffect
        val created = model.personResult ?: return@LaunchedEffect
        kind = "user"
        identity = created.getString("id")
        location = ""
        connectionQuery = ""
        error = null
    }
    // A draft rule exists once the kind is public or an identity is chosen. This flag controls the
    // draft card, the add-rule button and whether prepareRules includes the draft.
    val shared = kind == "public" || identity.isNotBlank()

    // Combines the saved rules with the recipient being edited; a failure is shown as the error text.
    fun prepared(): List<GeoAccessRule>? = prepareRules(groupRecipients, shared, rules, groupIdentityState, groupWhenState, groupLocationState, kindState, identityState, locationState, connectionQueryState, errorState)

    // Clears the draft and its conditions but keeps the saved rules, the email query and the
    // condition kind.
    fun reset() {
        groupRecipients.clear()
        kind = "user"
        identity = ""
        location = ""
        groupIdentity = ""
        groupLocation = ""
        error = null
    }

    Text("Получатели", style = MaterialTheme.typography.titleLarge)
    Text(
        "Выберите человека или группу и нажмите «$submitLabel». Для нескольких получателей можно заранее добавить несколько правил. Участники группы определяются на момент просмотра.",
        style = MaterialTheme.typography.bodySmall
    )
    // The email query is capped at 254 characters; longer input is rejected whole.
    OutlinedTextField(
        value = connectionQuery,
        onValueChange = { value -> if (value.length <= 254) connectionQuery = value },
        modifier = Modifier.fillMaxWidth(),
        enabled = !model.busy,
        label = { Text("Ваш email") },
        singleLine = true
    )
    // Searches for a person by the typed email and tags the request with ownerKey so the
    // LaunchedEffect above picks up only this form's result.
    MapkOutlinedButton({ findPerson(model, ownerKey, connectionQueryState) }, enabled = connectionQuery.isNotBlank() && !model.busy) {
        Text("Добавить человека")
    }
    // The card shows the draft's audience text and a label field; editing the label also clears
    // the error.
    if (shared) MapkCard(Modifier.fillMaxWidth()) {
        Text("Кому показывать")
        OutlinedTextField(location, { if (it.length <= 120) { location = it; error = null } }, Modifier.fillMaxWidth(), !model.busy, label = { Text("Метка") })
        recipientsContent(model, kindState, identityState, locationState, groupRecipients, groupIdentityState, groupLocationState, errorState)
    }
    // Iterating a snapshot copy lets Удалить remove by index without changing the list being
    // looped over.
    rules.toList().forEachIndexed { index, rule ->
        Text(geoAudience(JSONArray().put(rule.json()), model))
        MapkTextButton({ rules.removeAt(index) }, enabled = !model.busy) { Text("Удалить") }
    }
    // Picker changes go through onAudienceChanged, which also drops all conditions when the
    // audience becomes public.
    RecipientPicker(kind, identity, location, model.people, groups, definitions, true, !model.busy, false) { audience, selected, label ->
        onAudienceChanged(groupRecipients, kindState, identityState, locationState, groupIdentityState, groupLocationState, audience, selected, label)
    }
    // Conditions are hidden for public rules, because onAudienceChanged clears them for that kind.
    if (kind != "public") {
        groupRecipients.toList().forEachIndexed { index, recipient ->
            Text("И: ${geoAudience(JSONArray().put(recipient.json()), model)}")
            MapkTextButton({ groupRecipients.removeAt(index) }, enabled = !model.busy) { Text("Удалить") }
        }
        // At most three conditions can be added to a rule from this form.
        if (groupRecipients.size < 3) {
            RecipientPicker(groupWhen, groupIdentity, groupLocation, emptyList(), groups, definitions, false, !model.busy, true) { audience, selected, label ->
                groupWhen = audience; groupIdentity = selected; groupLocation = label
            }
            // A condition needs a selected id, and an attribute condition also needs a non-blank
            // value.
            MapkTextButton({ addRecipient(groupRecipients, groupWhenState, groupIdentityState, groupLocationState) }, enabled = !model.busy && groupIdentity.isNotBlank() && (groupWhen != "attribute" || groupLocation.isNotBlank())) {
                Text("Добавить в группу")
            }
        }
    }
    // A new rule can be added only while a draft exists and fewer than 32 rules are saved.
    val target = shared && rules.size < 32
    MapkOutlinedButton({
        // prepared returns the saved rules merged with the draft, so on success the whole list is
        // replaced and the draft is cleared. On failure the error text is set and nothing changes.
        val normalized = prepared()
        if (normalized != null) {
            rules.clear()
            rules.addAll(normalized)
            reset()
        }
    }, enabled = !model.busy && target) {
        Text("Добавить правило")
    }
    // Builds a preview the same way, including a half-entered condition and an empty email. Any
    // exception simply hides the preview instead of showing an error.
    val preview = runCatching {
        val recipients = groupRecipients.toList() + (if (groupIdentity.isNotBlank()) listOf(Recipient(groupWhen, groupIdentity, groupLocation.trim())) else emptyList())
        prepareGeoAccess(rules.toList(), if (shared) GeoAccessRule(Recipient(kind, identity, location.trim()), recipients) else null, "")
    }.getOrNull()
    if (preview != null) {
        // An empty prepared list means no other user would see the position, and the preview says
        // so.
        val empty = if (preview.isEmpty()) ". Другие пользователи не увидят позицию." else ""
        Text("Итог: ${geoAudience(JSONArray(preview.map(GeoAccessRule::json)), model)}$empty")
    }
    error?.let { text -> Text(text, color = MaterialTheme.colorScheme.error) }
    // Submitting also folds in the draft rule and describes the audience sent; on failure
    // nothing is sent and the error is shown.
    MapkButton({ onSave(groupRecipients, shared, rules, groupIdentityState, groupWhenState, groupLocationState, kindState, identityState, locationState, connectionQueryState, errorState, submit, model) }, enabled = enabled && !model.busy) { Text(submitLabel) }
}

/**
 * Kind keys written by the top-level reset and checked by onAudienceChanged.
 */
private const val USER = "user"
private const val PUBLIC = "public"

@Composable
private fun ColumnScope.recipientsContent(
    model: GeoViewModel,
    target: MutableState<String>,
    principalId: MutableState<String>,
    principalValue: MutableState<String>,
    recipients: SnapshotStateList<Recipient>,
    value: MutableState<String>,
    label: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Выбран: ${geoAudience(JSONArray().put(Recipient(target.value, principalId.value, principalValue.value).json()), model)}", style = MaterialTheme.typography.titleMedium)
        Text("Будет включён при подтверждении передачи или сохранении аудитории.", style = MaterialTheme.typography.bodySmall)
        MapkTextButton(
            onClick = remember(target, principalId, principalValue, recipients, value, label, error) { { reset(recipients, target, principalId, principalValue, value, label, error) } },
            enabled = !model.busy,
        ) { Text("Продолжить без добавления") }
    }
}

/**
 * Puts the draft back to a user kind with no id or label, clears the conditions and the condition
 * fields, and removes the error.
 */
private fun reset(
    recipients: SnapshotStateList<Recipient>,
    target: MutableState<String>,
    principalId: MutableState<String>,
    principalValue: MutableState<String>,
    value: MutableState<String>,
    label: MutableState<String>,
    error: MutableState<String?>,
) {
    target.value = USER; principalId.value = ""; principalValue.value = ""
    recipients.clear()
    value.value = ""; label.value = ""
    error.value = null
}

/**
 * Passes the current email text and the form id to the view model; the result comes back through
 * model.personResult.
 */
private fun findPerson(model: GeoViewModel, form: String, email: MutableState<String>) {
    model.person(email.value, form)
}

private fun onAudienceChanged(
    recipients: SnapshotStateList<Recipient>,
    kind: MutableState<String>,
    value: MutableState<String>,
    label: MutableState<String>,
    conditionId: MutableState<String>,
    conditionValue: MutableState<String>,
    k: String,
    i: String,
    v: String,
) {
    // Copies the kind, id and label from the picker. Choosing public also clears all conditions
    // and the condition fields, which matches hiding them for public rules.
    kind.value = k; value.value = i; label.value = v
    if (k == PUBLIC) {
        recipients.clear(); conditionId.value = ""; conditionValue.value = ""
    }
}

private fun addRecipient(
    recipients: SnapshotStateList<Recipient>,
    recipientKind: MutableState<String>,
    recipientValue: MutableState<String>,
    recipientLabel: MutableState<String>,
) {
    // The condition value is trimmed when stored. Id and value are cleared afterwards but the kind
    // is kept, so several conditions of the same kind can be added in a row.
    recipients.add(Recipient(recipientKind.value, recipientValue.value, recipientLabel.value.trim()))
    recipientValue.value = ""; recipientLabel.value = ""
}

// Builds the rules to save; a recipient still being typed in is included. Errors go to the error state.
private fun prepareRules(
    recipients: SnapshotStateList<Recipient>,
    conditional: Boolean,
    geoRules: SnapshotStateList<GeoAccessRule>,
    recipientValue: MutableState<String>,
    recipientKind: MutableState<String>,
    recipientLabel: MutableState<String>,
    target: MutableState<String>,
    principalId: MutableState<String>,
    principalValue: MutableState<String>,
    email: MutableState<String>,
    error: MutableState<String?>,
): List<GeoAccessRule>? {
    return try {
        // The draft list is the added conditions plus a condition still being entered, which
        // counts once its id (recipientValue) is non-blank.
        val extra = recipients.toList() + if (recipientValue.value.isNotBlank()) listOf(Recipient(recipientKind.value, recipientValue.value, recipientLabel.value.trim())) else emptyList()
        // When conditional is false there is no draft recipient, so conditions alone are rejected
        // with a message asking to choose a recipient.
        require(conditional || extra.isEmpty()) { "Выберите получателя для правила с условиями." }
        // prepareGeoAccess receives the saved rules, the draft rule or null, and the email text.
        val result = prepareGeoAccess(
            geoRules.toList(),
            if (conditional) GeoAccessRule(Recipient(target.value, principalId.value, principalValue.value.trim()), extra) else null,
            email.value,
        )
        error.value = null
        result
    } catch (e: IllegalArgumentException) {
        error.value = e.message
        null
    }
}

private fun onSave(
    recipients: SnapshotStateList<Recipient>,
    conditional: Boolean,
    geoRules: SnapshotStateList<GeoAccessRule>,
    recipientValue: MutableState<String>,
    recipientKind: MutableState<String>,
    recipientLabel: MutableState<String>,
    target: MutableState<String>,
    principalId: MutableState<String>,
    principalValue: MutableState<String>,
    email: MutableState<String>,
    error: MutableState<String?>,
    saveGeoRules: (JSONArray, String) -> Unit,
    model: GeoViewModel,
) {
    val rules = prepareRules(recipients, conditional, geoRules, recipientValue, recipientKind, recipientLabel, target, principalId, principalValue, email, error)
    // On success the rules go out as a JSONArray together with the geoAudience text of that same
    // array; on failure prepareRules has already set the error and nothing is submitted.
    if (rules != null) { val result = JSONArray(rules.map { it.json() }); saveGeoRules(result, geoAudience(result, model)) }
}

// Plain reads and writes of the hoisted screen states.
private fun askConsent(consentFor: MutableState<String?>, mode: String) { consentFor.value = mode }
private fun assignState(state: MutableState<String>, value: String) { state.value = value }
private fun stateString(state: MutableState<String>): String = state.value
private fun setTextState(state: MutableState<String>, value: String) { state.value = value }
private fun setAccessFeed(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
private fun setStringState(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPairState(state: MutableState<Pair<String, () -> Unit>?>, value: Pair<String, () -> Unit>?) { state.value = value }
