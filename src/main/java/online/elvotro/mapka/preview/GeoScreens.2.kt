package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// Full device-geolocation panel: runtime consents, own position/routing,
// one-off points, live transmission, local recordings and local geofences.
// consentFor holds the mode whose consent has to be asked for first.
@Composable
private fun geoScreensPanel(
    onBack: () -> Unit, model: GeoViewModel, routing: RoutingViewModel,
    section: String, requestLocation: (Boolean) -> Unit,
    onCenter: (Double, Double) -> Unit, onCreateObject: (Double, Double) -> Unit,
    shareMode: MutableState<String>, accessFeed: MutableState<JSONObject?>,
    consentFor: MutableState<String?>, confirmState: MutableState<Pair<String, () -> Unit>?>,
    zoneDefault: () -> Pair<Double, Double>, onNearbyOpen: (JSONObject) -> Unit
) {
    // Padding comes after verticalScroll, so it scrolls with the content instead of framing the
    // viewport.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
        .imePadding().verticalScroll(rememberScrollState()).padding(MapkSpace.page),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        MapkPanelHeader(onBack); Text("Геолокация", style = MaterialTheme.typography.headlineMedium)
        // "+" marks that more live people exist than livePeople holds.
        if (GeoRuntime.signedIn) MapkTextButton(onClick = model::showPeople) { Text("Люди на карте: ${model.livePeople.size}${if (model.liveMapMore) "+" else ""}") }
        Text(GeoRuntime.status)
        if (!GeoRuntime.signedIn) Text("Снимки позиции и трансляции требуют входа. Маршрут доступен гостю с отдельным разрешением на использование позиции.")
        // Runtime and model messages are independent, so both can show at once.
        GeoRuntime.message?.let { Message(it) }; model.message?.let { Message(it) }
        if (GeoRuntime.pendingControl) Text("Настройки/остановка на сервере ещё не подтверждены. Без связи последняя живая позиция может быть видна до 3 минут.")
        if (GeoRuntime.settingsSaving) Text("Сохраняем настройки на телефоне…")
        GeoRuntime.settingsError?.let { Text(it, color = MaterialTheme.colorScheme.error); MapkTextButton(onClick = GeoRuntime::retrySettings) { Text("Повторить") } }
        // Background modes need the Android notification permission. Without it, this warning
        // appears as soon as any of the three bg modes is allowed.
        if (!GeoRuntime.notificationPermission() && listOf("bg_live", "bg_record", "bg_zones").any { GeoRuntime.allowed(it) }) Text("Для выбранного фонового режима разрешите уведомления Android; пока он работает только с открытым приложением.")
        GeoRuntime.transmission?.let { Text(it) }; GeoRuntime.uploadStatus()?.let { Text(it) }
        if (GeoRuntime.busy || model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Enabled while any geo flag is on or any routing state is active. navigationConsentSaving
        // counts pending saves, so a save still in progress also keeps the button enabled.
        MapkOutlinedButton(onClick = { GeoRuntime.stopAll(); routing.consent(false); model.clearPlot() },
            modifier = Modifier.fillMaxWidth(),
            enabled = GeoRuntime.flags.values.any { it } || routing.gpsAllowed || routing.consentSaving || routing.navigationSession || routing.navigationAllowed || routing.rerouteAllowed || routing.backgroundAllowed || routing.navigationConsentSaving > 0,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Остановить всё") }
        val tabs = listOf("position" to "Моя позиция", "settings" to "Настройки", "share" to "Передать", "feeds" to "Передачи", "tracks" to "Мои пути", "zones" to "Зоны", "nearby" to "Рядом")
        var menuOpen by remember { mutableStateOf(false) }
        Box {
            // Section must be one of the keys in tabs; any other value makes first() throw
            // NoSuchElementException during composition.
            MapkOutlinedButton(onClick = { menuOpen = true }, modifier = Modifier.fillMaxWidth()) { Text("${tabs.first { it.first == section }.second} ▾") }
            DropdownMenu(menuOpen, { menuOpen = false }) {
                // Switching tabs always clears accessFeed, so an open access editor never carries
                // over to another tab. Only "feeds" reloads its list, and "share" loads recipient
                // options only for a signed-in user.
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
                // Location is requested only once "nearby" is allowed. Otherwise consentFor is
                // set, so consent is asked before any position is read.
                MapkButton(onClick = { if (GeoRuntime.allowed("nearby")) requestLocation(false) else consentFor.value = "nearby" }) { Text("Обновить позицию") }
                // A null fix compares as false through fresh() == true, so search needs consent, a
                // present and fresh fix, and no running request.
                MapkButton(onClick = { model.findNearby() }, enabled = GeoRuntime.allowed("nearby") && GeoRuntime.fix?.fresh() == true && !model.busy) { Text("Найти рядом") }
                // getString and getDouble throw JSONException if a result lacks title or distance.
                // toInt truncates, so 412.9 m shows as 412 м.
                for (obj in model.nearby) MapkTextButton(onClick = { onNearbyOpen(obj); onBack() }) { Text("${obj.getString("title")} · ${obj.getDouble("distance").toInt()} м") }
                if (model.nearbyNext != null) MapkTextButton(onClick = { model.findNearby(true) }, enabled = !model.busy) { Text("Показать ещё") }
            }
            "tracks" -> {
                // Plain remember inside a when branch, so the name resets to "Мой путь" whenever
                // another tab is opened. Input longer than 80 characters is rejected whole, not
                // truncated.
                var name by remember { mutableStateOf("Мой путь") }; OutlinedTextField(value = name, onValueChange = { if (it.length <= 80) name = it },
                    Modifier.fillMaxWidth(), label = { Text("Название записи") })
                Text("Локальные записи зашифрованы и хранятся до 30 дней, до 10000 измерений на запись. При смене аккаунта не передаются другому пользователю.")
                // The position request is issued before startTrack, and only after "record"
                // consent. Without consent, nothing starts and consent is asked instead.
                if (GeoRuntime.recording == null) MapkButton(onClick = {
                    if (GeoRuntime.allowed("record")) { requestLocation(false); GeoRuntime.startTrack(name) } else consentFor.value = "record"
                }, enabled = name.isNotBlank()) { Text("Начать запись") }
                else MapkButton(onClick = GeoRuntime::stopTrack) { Text("Остановить запись") }
                for (obj in GeoRuntime.tracks) MapkCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(obj.getString("name"), style = MaterialTheme.typography.titleMedium); Text(geoTime(obj.getLong("created")))
                        // The map centers on the first plotted point only if plotTrack produced
                        // any; with an empty plot the panel still closes without moving the map.
                        MapkTextButton(onClick = {
                            model.plotTrack(obj)
                            model.plotted.firstOrNull()?.let { onCenter(it.getDouble("latitude"), it.getDouble("longitude")) }
                            onBack()
                        }) { Text("Показать на карте") }
                        // Upload is offered only to signed-in users. Consent for "upload" comes
                        // first, then confirmation, and queueUpload runs only from the confirm
                        // callback.
                        if (GeoRuntime.signedIn) MapkTextButton(onClick = {
                            if (!GeoRuntime.allowed("upload")) consentFor.value = "upload"
                            else confirmState.value = "Сохранить эту запись целиком на нашем сервере на 30 дней? Сначала она будет доступна только вам. Передача другим — отдельное действие." to { GeoRuntime.queueUpload(obj) }
                        }, enabled = !GeoRuntime.busy) { Text("Загрузить как путь") }
                        // Deletion also clears the current plot, whichever record is drawn.
                        MapkTextButton(onClick = { confirmState.value = "Удалить запись только с этого телефона? Ранее загруженная серверная копия удаляется отдельно в «Мои передачи»." to { GeoRuntime.deleteTrack(obj.getString("id")); model.clearPlot() } }) { Text("Удалить") }
                    }
                }
            }
            "feeds" -> {
                Row {
                    Checkbox(model.showLivePeople, onCheckedChange = model::displayLivePeople)
                    Text("Доступные живые позиции на карте", Modifier.padding(top = 12.dp))
                }
                Text("Трансляции с разрешённым вам доступом появляются автоматически и обновляются примерно каждые 15 секунд. Ваш GPS для их просмотра не нужен. Фильтры объектов на людей не влияют.", style = MaterialTheme.typography.bodySmall)
                model.liveMapMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (model.liveMapBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                MapkTextButton(onClick = model::refreshLivePeople, enabled = !model.liveMapBusy) { Text("Обновить выбранные") }
                // A non-null accessFeed replaces the whole feed list with the access editor for
                // that feed.
                if (accessFeed.value != null) {
                    val feed = accessFeed.value!!
                    Text("Доступ: ${feed.getString("title")}", style = MaterialTheme.typography.titleLarge)
                    // A feed without "grants" starts the editor with an empty audience.
                    GeoRecipients(model, feed.optJSONArray("grants") ?: JSONArray(), feed.getString("id"), "Сохранить аудиторию", !model.busy) { rules, description ->
                        confirmState.value = "Изменить доступ к этой ${if (feed.getString("kind") == "track") "истории пути" else "передаче"}? Получатели: $description. Публикация записи открывает весь её сохранённый путь." to { model.action(feed, "access", rules); accessFeed.value = null }
                    }
                    MapkTextButton(onClick = { accessFeed.value = null }) { Text("Отмена") }
                } else {
                    MapkActions { MapkTextButton(onClick = { model.list("available") }, enabled = !model.busy) { Text("Доступные мне") }
                        if (GeoRuntime.signedIn) MapkTextButton(onClick = { model.list("mine") }, enabled = !model.busy) { Text("Мои передачи") } }
                    Text("Разовая точка — снимок с указанным временем. Живая позиция скрывается без новых измерений через 3 минуты. История доступна отдельно.")
                    for (obj in model.feeds) MapkCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(obj.getString("title"), style = MaterialTheme.typography.titleMedium); Text("${obj.getString("owner_name")} · ${when (obj.getString("kind")) { "live" -> "Трансляция"; "track" -> "Запись пути"; else -> "Разовая точка" }}")
                            Text("Срок: ${obj.getString("expires_at")}")
                            if (!obj.optBoolean("active")) Text("Не передаёт актуальную позицию")
                            if (obj.optBoolean("stale")) Text("Измерение не свежее: смотрите время точки")
                            obj.optJSONObject("point")?.let { Text("${geoTime(it.getLong("time"))} · ±${it.getDouble("accuracy").toInt()} м") }
                            MapkTextButton(onClick = { model.open(obj) }, enabled = !model.busy && obj.optBoolean("active")) { Text("Показать последнюю точку") }
                            if (obj.optBoolean("is_owner")) {
                                // The server's "audience" text wins; only when it is blank is the
                                // description built from grants.
                                val audience = obj.optString("audience").ifBlank { geoAudience(obj.optJSONArray("grants") ?: JSONArray(), model) }
                                Text("Получатели: $audience")
                                MapkTextButton(onClick = { model.loadOptions(); accessFeed.value = obj }, enabled = !model.busy) { Text("Изменить доступ") }
                                // The stop action goes to the server first, then local live
                                // transmission is stopped in the same click.
                                if (obj.getString("kind") == "live") MapkTextButton(onClick = { model.action(obj, "stop"); GeoRuntime.stopLive() }, enabled = !model.busy) { Text("Остановить") }
                                MapkTextButton(onClick = { confirmState.value = "Удалить эту серверную запись и прекратить доступ к ней? Копия на телефоне, если есть, останется." to { model.action(obj, "delete") } }, enabled = !model.busy) { Text("Удалить") }
                            }
                        }
                    }
                    if (model.next != null) MapkButton(onClick = { model.list(more = true) }, enabled = !model.busy) { Text("Показать ещё") }
                    MapkTextButton(onClick = { model.list() }, enabled = !model.busy) { Text("Обновить") }
                    model.selected?.let {
                        Text("Открыто: ${it.getString("title")}")
                        // Measurement count and distance are shown only for track kinds.
                        if (it.getString("kind") == "track") Text("${model.points.size} измерений · ${geoDistance(model.points)}")
                        MapkButton(onClick = {
                            model.plotSelected()
                            model.plotted.firstOrNull()?.let { point -> onCenter(point.getDouble("latitude"), point.getDouble("longitude")) }
                            onBack()
                        }) { Text("Нарисовать") }
                    }
                }
            }
            "share" -> {
            if (!GeoRuntime.signedIn) Text("Войдите в аккаунт для передачи позиции. Собственное положение и локальная запись работают без входа.")
            else {
                MapkSectionTitle("Режим передачи")
                MapkActions {
                listOf("live" to "Трансляция движения", "point" to "Разовая точка").forEach { (key, text) ->
                    MapkFilterChip(selected = shareMode.value == key, onClick = { shareMode.value = key }, label = { Text(text) })
                }
                }
                // The consent button stays visible until the selected mode is allowed; switching
                // modes re-checks consent.
                if (!GeoRuntime.allowed(shareMode.value)) MapkButton(onClick = { consentFor.value = shareMode.value }) { Text("Разрешить") }
                MapkSectionTitle("Свежая позиция")
                val fix = GeoRuntime.fix
                Text(if (fix == null) "Позиция пока не получена. Передача ещё не запущена." else if (!fix.fresh()) "Позиция устарела. Получите новое измерение перед передачей." else "Измерено: ${geoTime(fix.time)} · точность ±${fix.accuracy.toInt()} м", style = MaterialTheme.typography.bodyMedium)
                MapkTonalButton(onClick = { if (GeoRuntime.allowed(shareMode.value)) requestLocation(false) else consentFor.value = shareMode.value }) { Text("Обновить и повторно проверить точность") }
                // rememberSaveable keeps label and minutes across configuration changes, but like
                // remember it still drops them when the share branch leaves composition.
                var label by rememberSaveable { mutableStateOf("Моя позиция") }; var minutes by rememberSaveable { mutableStateOf("60") }
                OutlinedTextField(label, { if (it.length <= 80) label = it }, Modifier.fillMaxWidth(), label = { Text("Название передачи") })
                MapkSectionTitle("Срок доступа")
                MapkActions {
                listOf("15" to "15 минут", "60" to "1 час", "480" to "8 часов", "1440" to "24 часа").forEach { (key, text) ->
                    MapkFilterChip(selected = minutes == key, onClick = { minutes = key }, label = { Text(text) })
                }
                }
                if (shareMode.value == "live") Text(if (GeoRuntime.allowed("bg_live") && GeoRuntime.notificationPermission()) "Передача продолжится при свёрнутом приложении с уведомлением Android." else "Сейчас передача работает с открытым приложением. Для выключенного экрана отдельно разрешите фоновую трансляцию в настройках.", style = MaterialTheme.typography.bodySmall)
                MapkSectionTitle("Получатели")
                // minutes.toInt() cannot fail here: minutes starts as "60" and only the chips
                // above assign it, so it is always "15", "60", "480" or "1440".
                val rulesAction = { rules: JSONArray, description: String ->
                    confirmState.value = "${if (shareMode.value == "live") "Начать передачу движения" else "Передать снимок позиции"} на $minutes мин.?\nПолучатели: $description. Сервер получит координаты, время и точность. История пути не записывается. Группы и назначения определяют аудиторию динамически." to {
                        GeoRuntime.share(shareMode.value, label, minutes.toInt(), rules, description)
                    }
                }
                // Sending needs consent for the chosen mode, a fresh fix, no running geo request
                // and a non-blank label. The actual share runs only after rulesAction's
                // confirmation.
                GeoRecipients(model, JSONArray(), "share", if (shareMode.value == "live") "Начать трансляцию" else "Передать точку",
                    GeoRuntime.allowed(shareMode.value) && GeoRuntime.fix?.fresh() == true && !GeoRuntime.busy && label.isNotBlank(), rulesAction)
            }
            // Placed outside the signed-in branch, so stopping is offered even after sign-out.
            MapkOutlinedButton(onClick = GeoRuntime::stopLive) { Text("Остановить текущую передачу и удалить активную точку") }
            }
            "zones" -> {
                Text("Круговые зоны проверяются на телефоне. Переход фиксируется только когда положение определено достаточно точно; события не передаются другим автоматически.")
                if (GeoRuntime.zonesRunning) MapkButton(onClick = GeoRuntime::stopZones) { Text("Остановить проверку зон") }
                else MapkButton(onClick = { if (GeoRuntime.allowed("zones")) { requestLocation(false); GeoRuntime.startZones() } else consentFor.value = "zones" }) { Text("Запустить проверку зон") }
                // The default center is read once, when the zones branch enters composition; later
                // map moves do not update the latitude and longitude fields until the tab is left
                // and reopened.
                val center = remember { zoneDefault() }
                var name by remember { mutableStateOf("") };
                var lat by remember { mutableStateOf(center.first.toString()) };
                var lon by remember { mutableStateOf(center.second.toString()) }
                var radius by remember { mutableStateOf("300") }
                var duration by remember { mutableStateOf("5") }
                var zoneError by remember { mutableStateOf<String?>(null) }
                OutlinedTextField(name, { if (it.length <= 80) name = it }, Modifier.fillMaxWidth(), label = { Text("Название зоны") })
                Text("Начальная точка — центр карты. Можно уточнить координаты.")
                // Coordinate, radius and duration fields cap input at 24 characters; longer input
                // is rejected whole.
                OutlinedTextField(lat, { if (it.length <= 24) lat = it }, Modifier.fillMaxWidth(), label = { Text("Широта") })
                OutlinedTextField(lon, { if (it.length <= 24) lon = it }, Modifier.fillMaxWidth(), label = { Text("Долгота") })
                OutlinedTextField(radius, { if (it.length <= 24) radius = it }, Modifier.fillMaxWidth(), label = { Text("Радиус, 100–10000 м") })
                OutlinedTextField(duration, { if (it.length <= 24) duration = it }, Modifier.fillMaxWidth(), label = { Text("Пребывание, 1–120 минут") })
                MapkButton(onClick = {
                    try {
                        // A decimal comma is accepted by swapping it for a point, so "55,75"
                        // parses as 55.75. Duration must be a whole number ("5.5" throws). Any
                        // exception from parsing or from saveZone shows zoneError and keeps every
                        // field, and the name is cleared only after a successful save.
                        GeoRuntime.saveZone(name, lat.replace(',', '.').toDouble(), lon.replace(',', '.').toDouble(), radius.toDouble(), duration.toInt())
                        name = ""; zoneError = null
                    } catch (_: Exception) { zoneError = "Проверьте координаты, радиус и время." }
                }, enabled = name.isNotBlank()) { Text("Сохранить зону") }
                zoneError?.let { Text(it) }
                for (zone in GeoRuntime.zones) MapkCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Row {
                            Text(zone.getString("name"), Modifier.weight(1f))
                            Switch(zone.optBoolean("enabled"), { GeoRuntime.toggleZone(zone.getString("id"), it) })
                        }
                        Text("Радиус ${zone.getDouble("radius").toInt()} м")
                        MapkTextButton(onClick = { onCenter(zone.getDouble("latitude"), zone.getDouble("longitude")); onBack() }) { Text("На карту") }
                        MapkTextButton(onClick = { confirmState.value = "Удалить эту зону?" to { GeoRuntime.deleteZone(zone.getString("id")) } }) { Text("Удалить") }
                    }
                }
                Text("Последние события", style = MaterialTheme.typography.titleLarge)
                // Events are listed in the reverse of their list order. asReversed is a view, so
                // clearing events empties this loop too.
                for (event in GeoRuntime.events.asReversed()) Text("${event.getString("zone")}: ${event.getString("kind")} · ${geoTime(event.getLong("time"))}")
                // clearEvents is passed as a reference and runs only after confirmation.
                MapkTextButton(onClick = { confirmState.value = "Удалить локальную историю событий зон?" to GeoRuntime::clearEvents }) { Text("Очистить локальную историю") }
            }
            "position" -> {
                val fix = GeoRuntime.fix
                Text(
                    if (fix == null) "Позиция пока не получена." else "${fix.latitude}, ${fix.longitude}\nТочность: ±${fix.accuracy.toInt()} м\nИзмерено: ${geoTime(fix.time)}",
                )
                if (fix != null && !fix.fresh()) Text("Позиция устарела. Дождитесь нового измерения.")
                MapkButton(onClick = { if (GeoRuntime.allowed("own")) requestLocation(false) else consentFor.value = "own" }) { Text("Обновить позицию") }
                // The map can be centered only with consent for "own" and a fresh fix.
                if (fix != null && fix.fresh() && GeoRuntime.allowed("own")) MapkButton(onClick = { onCenter(fix.latitude, fix.longitude); onBack() }) { Text("Показать на карте") }
                Row {
                    // Without "own" consent, ticking asks for consent and leaves follow unchanged.
                    Checkbox(GeoRuntime.follow, {
                        if (!GeoRuntime.allowed("own")) consentFor.value = "own"
                        else GeoRuntime.changeFollow(it)
                    })
                    Text("Следовать за моей позицией")
                }
                // A fresh fix creates the object at once. Otherwise the click either requests a
                // position (with consent) or asks for consent, and never creates anything.
                MapkButton(onClick = {
                    if (fix != null && fix.fresh()) { onCreateObject(fix.latitude, fix.longitude); onBack() }
                    else if (GeoRuntime.allowed("own")) requestLocation(false)
                    else consentFor.value = "own"
                }) { Text(if (fix != null && fix.fresh()) "Создать объект здесь" else "Получить точку для объекта") }
            }
            "settings" -> {
                Text("Каждый режим включается отдельно. Разрешение — ещё не запуск трансляции, записи или зон. Остановка не удаляет ранее сохранённую историю или разовые точки.")
                RoutingConsent(routing)
                NavigationSettings(routing, requestLocation)
                for ((key, label) in GeoRuntime.flagNames) MapkCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp)) {
                        Text(label, Modifier.weight(1f))
                        // The switch never flips a flag directly. Both turning on and turning off
                        // go through consentFor with this key, so the consent flow decides the new
                        // value.
                        Switch(GeoRuntime.allowed(key), { consentFor.value = key })
                    }
                }
                MapkTextButton(onClick = { requestLocation(false) }) { Text("Разрешения Android") }
            }
        }

    }
}
