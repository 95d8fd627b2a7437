/*
 * Draws the routing bottom panel and its dialogs in Compose, reading all state from a
 * RoutingViewModel and sending every user action back to it as a method call. RoutingPanel shows a
 * header with a handle, actions, navigation controls and, when expanded, the stops, mode chips,
 * warnings and the calculate, save and order buttons. It also opens the route options dialog,
 * which hosts RoutingConsent, and a full-screen details dialog listing the instructions. The
 * platform work is left to the caller through callbacks: the location permission request, the map
 * overview, focusing a coordinate and opening a saved-route card.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Consent toggle for sending the device position. Turning the switch on only opens a confirmation
 * dialog; turning it off calls consent(false) at once. The switch shows model.gpsAllowed, so
 * closing the dialog without confirming leaves it unchanged.
 */
@Composable
fun RoutingConsent(model: RoutingViewModel) {
    // Plain remember, not saveable, so an open confirmation dialog closes on a configuration
    // change.
    val confirm = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Моя позиция для маршрута", Modifier.weight(1f))
        Switch(checked = model.gpsAllowed, onCheckedChange = {
            if (it) confirm.value = true else model.consent(false)
        })
    }
    if (model.consentSaving) Row(verticalAlignment = Alignment.CenterVertically) { Text("Сохраняем разрешение…", Modifier.weight(1f)); MapkTextButton({ model.consent(false) }) { Text("Отмена") } }
    model.consentError?.let { Text(it, color = MaterialTheme.colorScheme.error); MapkTextButton({ model.consent(false) }) { Text("Повторить") } }
    Text("Позиция отправляется только нашему серверу Mapk по кнопке «Построить» или при отдельно разрешённом автоматическом перестроении. История запросов не сохраняется. Можно выбирать точки вручную без GPS.",
        style = MaterialTheme.typography.bodySmall)
    // "Allow" records consent before hiding the dialog; "Cancel" and outside dismissal only hide
    // it, so consent stays false.
    if (confirm.value) AlertDialog(
        onDismissRequest = { confirm.value = false },
        title = { Text("Разрешить навигацию?") },
        text = { Text("Позиция отправляется на ваш сервер Mapk только по построению и отдельно разрешённому автоматическому перестроению; история запросов не сохраняется сервисом.") },
        confirmButton = { MapkTextButton({ model.consent(true); confirm.value = false }) { Text("Разрешить") } },
        dismissButton = { MapkTextButton({ confirm.value = false }) { Text("Отмена") } })
}

/**
 * Draws nothing while the model is inactive. The callbacks are permissions (request location
 * access), overview (show the whole route), focus(lat, lon) (centre the map) and card(id) (open a
 * saved route).
 */
@Composable
fun RoutingPanel(model: RoutingViewModel, panelLimit: Dp, permissions: (Boolean)->Unit, overview: ()->Unit, focus: (Double, Double)->Unit, card: (String)->Unit) {
    if (!model.active) return
    // Route options dialog
    val settings = rememberSaveable { mutableStateOf(false) }
    // Full-screen route details
    val details = rememberSaveable { mutableStateOf(false) }
    // Read once per recomposition, so the header, buttons and details dialog all use the same
    // result.
    val result = model.shownResult
    Surface(shape = MapkSpace.sheet, color = MaterialTheme.colorScheme.surfaceContainerLowest, shadowElevation = 4.dp) {
        // The panel grows only up to panelLimit; anything taller scrolls inside the sheet.
        Column(Modifier.fillMaxWidth().heightIn(max = panelLimit).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Drag handle shape, 32 by 4 dp, centred by the enclosing Box.
                Surface(shape = MapkSpace.pill, color = MaterialTheme.colorScheme.outlineVariant) { Spacer(Modifier.size(width = 32.dp, height = 4.dp)) }
            }
            MapkActions {
                MapkTextButton({ model.expand() }) {
                    // With a result, the header shows formatted distance and approximate duration
                    // instead of the plain title. The arrow shows the expanded state, ▾ when
                    // expanded and ▴ when collapsed.
                    Text((if (result != null) "${routeDistance(result.distance)} · ≈${routeDuration(result.seconds)}" else "Маршрут") + if (model.expanded) " ▾" else " ▴")
                }
                // Cancel appears only while a calculation or a location lookup is running.
                if (model.busy || model.locating) MapkTextButton({ model.cancel() }) { Text("Отмена") }
                MapkTextButton({ model.showStops() }) { Text("Точки (${model.points.size})") }
                MapkTextButton({ model.clear() }, Modifier.semantics { contentDescription = "Удалить маршрут и очистить точки" }) { Text("Очистить") }
            }
            NavigationControls(model, { permissions(false) }, { settings.value = true })
            // The card link appears only after a save has produced an id and no access check or
            // suspension is active.
            if (model.savedId != null && !model.checking && !model.suspended) MapkTextButton({ card(model.savedId!!) }) { Text("Карточка маршрута") }
            // Picking mode takes priority over the expanded content. Only the value "from" asks
            // for the start point; any other value asks for a stop.
            if (model.picking != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (model.picking == "from") "Нажмите на карте начало маршрута" else "Нажмите на карте остановку", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                MapkTextButton({ model.cancelPick() }) { Text("Отмена") }
            } else if (model.expanded && !model.navigationRunning) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // During an access check or a suspension, the stop list and the choose buttons
                    // are replaced by a notice.
                    if (model.checking || model.suspended) Text("Проверяем доступ к объектам…")
                    else {
                        // Each row title comes from routeStopIdentity, which gets the position,
                        // the point count and whether each endpoint is set. Tapping any row opens
                        // the stops dialog.
                        model.points.forEachIndexed { index, point ->
                            MapkActionRow(routeStopIdentity(index, model.points.size, model.from != null, model.to != null).title + " · " + point.label, "pin") { model.showStops() }
                        }
                        // A choose button appears only for an endpoint that is still missing.
                        if (model.from == null) MapkTextButton({ model.choose("from") }) { Text("Выбрать начало") }
                        if (model.to == null) MapkTextButton({ model.choose("to") }) { Text("Выбрать финиш") }
                    }
                    MapkActions {
                        // Without in-app consent this opens the options dialog, where the consent
                        // switch lives, instead of locating. With consent but no OS permission, it
                        // requests the permission and still calls locate().
                        MapkTextButton({
                            if (!model.gpsAllowed) settings.value = true
                            else {
                                if (!GeoRuntime.permission()) permissions(false)
                                model.locate()
                            }
                        }) { Text("Моя позиция") }
                        // Swap needs at least one endpoint.
                        MapkTextButton({ model.swap() }, enabled = model.from != null || model.to != null) { Text("Поменять") }
                        MapkTextButton({ settings.value = true }) { Text("Параметры") }
                    }
                    MapkActions {
                        // Modes are the plain strings "pedestrian", "bicycle" and "auto". The same
                        // strings select the hints and the settings below.
                        MapkFilterChip(model.mode == "pedestrian", { model.mode("pedestrian") }, { Text("Пешком") })
                        MapkFilterChip(model.mode == "bicycle", { model.mode("bicycle") }, { Text("Велосипед") })
                        MapkFilterChip(model.mode == "auto", { model.mode("auto") }, { Text("Авто") })
                    }
                    if (model.mode == "bicycle") Text("Велопуть по данным OSM: покрытие и ограничения могут быть неполными. Высоты не подключены. Настройки велосипеда — в «Настройках».", style = MaterialTheme.typography.bodySmall)
                    Text("Расчёт выполняет сервер Mapk. Сохранение — только по вашей кнопке. Перестроение с текущей позиции требует отдельного разрешения.", style = MaterialTheme.typography.bodySmall)
                    model.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                    if (model.busy) Text("Рассчитываем маршрут…", style = MaterialTheme.typography.bodySmall)
                    result?.let {
                        Text(if (model.mode == "bicycle") "Время приблизительное: зависит от покрытия и темпа езды" else "Примерное время без текущих пробок", style = MaterialTheme.typography.bodySmall)
                        // offsets is indexed like the points. Only gaps above 50.0 get a note: an
                        // offset of 120.0 shows a line, 30.0 shows none.
                        it.offsets.forEachIndexed { index, offset ->
                            if (offset > 50.0) Text(routeStopIdentity(index, model.points.size, model.from != null, model.to != null).title + ": до дороги " + routeDistance(offset) + ". Этот участок не рассчитан.", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                MapkActions {
                    // Building needs both endpoints and no calculation, location lookup, access
                    // check or suspension in progress.
                    MapkButton({ model.calculate() }, enabled = model.from != null && model.to != null && !model.busy && !model.locating && !model.checking && !model.suspended) {
                        Text(if (result == null) "Построить" else "Пересчитать")
                    }
                    // Reordering needs at least four points, for example a start, two stops and a
                    // finish. With three points it stays disabled.
                    MapkTextButton({ model.suggestOrder() }, enabled = model.points.size >= 4 && !model.busy && !model.locating && !model.checking && !model.suspended) { Text("Порядок точек") }
                    if (result != null) {
                        MapkTextButton({ model.prepareSave() }) { Text("Сохранить") }
                        MapkTextButton(overview) { Text("Обзор") }
                        MapkTextButton({ details.value = true }) { Text("Подробнее") }
                    }
                }
            }
            // One progress bar covers calculation, locating and access checking.
            if (model.busy || model.locating || model.checking) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (!model.expanded && model.message != null) Text(model.message!!, style = MaterialTheme.typography.bodySmall)
        }
    }
    // These dialogs sit outside the Surface so they are not clipped by the sheet. The suggestion
    // dialog is composed unconditionally, unlike the flag-gated stops and save dialogs.
    if (model.stopPanel) RouteStopsDialog(model, focus)
    if (model.savePanel) RouteSaveDialog(model)
    RouteSuggestionDialog(model)
    // The options dialog has only a "Done" button. Each control applies its change to the model at
    // once, so there is nothing to confirm or roll back.
    if (settings.value) AlertDialog(
        onDismissRequest = { settings.value = false },
        confirmButton = { MapkTextButton({ settings.value = false }) { Text("Готово") } },
        title = { Text("Параметры маршрута") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                RoutingConsent(model)
                NavigationSettings(model, permissions)
                if (model.mode == "bicycle") {
                    // Bicycle preferences are replaced as a whole, a copy with one field changed,
                    // each time a control changes.
                    Choice("Тип велосипеда", model.bicycle.type, listOf("hybrid" to "Универсальный","road" to "Шоссейный","mountain" to "Горный"), true) { model.bicyclePreferences(model.bicycle.copy(type = it)) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Меньше загруженных дорог", Modifier.weight(1f))
                        Switch(model.bicycle.quietRoads, { model.bicyclePreferences(model.bicycle.copy(quietRoads = it)) })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Предпочитать хорошее покрытие", Modifier.weight(1f))
                        Switch(model.bicycle.smoothSurface, { model.bicyclePreferences(model.bicycle.copy(smoothSurface = it)) })
                    }
                    Text("Предпочтения учитывают сведения OSM, но не гарантируют безопасность и проходимость. Текущая загрузка дорог неизвестна. Уклоны и набор высоты не рассчитываются.", style = MaterialTheme.typography.bodySmall)
                }
                // Toll avoidance is offered only for car routes; ferry avoidance is offered in
                // every mode.
                if (model.mode == "auto") Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Избегать платных дорог", Modifier.weight(1f))
                    Switch(model.avoidTolls, { model.options(tolls = it) })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Избегать паромов", Modifier.weight(1f))
                    Switch(model.avoidFerries, { model.options(ferries = it) })
                }
                Text("Обходы — предпочтения, а не гарантированный запрет. Для изменения маршрута нажмите «Построить».", style = MaterialTheme.typography.bodySmall)
                Text("Оранжевая линия — маршрут. Зелёная А — старт, оранжевая Б — финиш, тёмно-зелёные 1, 2… — остановки. Обозначения на карте и в списке одинаковые. Малые тёмные метки — привязка к дороге; промежутки до выбранных точек не рассчитаны.", style = MaterialTheme.typography.bodySmall)
            }
        })
    // The details dialog needs a result. It uses the full screen with decorFitsSystemWindows off,
    // so the list applies the safe-drawing insets itself.
    if (details.value && result != null) MapkDialog({ details.value = false }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp)) {
                item {
                    MapkPanelHeader({ details.value = false })
                    Text("Маршрут · ${routeDistance(result.distance)} · ≈${routeDuration(result.seconds)}", style = MaterialTheme.typography.titleLarge)
                }
                item {
                    // The timestamp is cut to its first 16 characters and 'T' becomes a space, so
                    // "YYYY-MM-DDTHH:MM:SS" shows as "YYYY-MM-DD HH:MM".
                    if (result.calculatedAt.isNotBlank()) Text("Расчёт: " + result.calculatedAt.take(16).replace('T', ' '))
                    // Legs are numbered from 1 in list order.
                    result.legDistances.forEachIndexed { index, distance -> Text("Участок ${index + 1}: ${routeDistance(distance)}") }
                    Text("Данные OSM: ${result.date}. Версия дорожной базы: ${result.version}", style = MaterialTheme.typography.bodySmall)
                    result.warnings.forEach { Text(it, Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodySmall) }
                }
                // instruction.begin is an index into result.coordinates. Tapping destructures that
                // pair into lat and lon, focuses the map, then closes the dialog so the map is
                // visible.
                itemsIndexed(result.instructions) { index, instruction ->
                    MapkActionRow("${index + 1}. ${instruction.text}", "route") {
                        result.coordinates[instruction.begin].let { (lat, lon) -> focus(lat, lon) }
                        details.value = false
                    }
                }
                // Bottom padding so the last instruction is not flush with the screen edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}
