/*
 * Shows a bottom-sheet panel that finds objects reachable within a chosen travel time from an
 * origin picked on the map, plus three dialogs beside it: settings, the full result list, and a
 * confirmation before replacing an active route. Everything shown comes from ReachabilityViewModel
 * flags (active, picking, expanded, busy, checking) and its results (shown, shownRows, page,
 * message). User actions go back through model methods such as mode, minutes, options, search,
 * cancel and handoff. Only dialog visibility and the id awaiting route-replacement confirmation
 * are held locally here, and two of those states are handed as MutableState objects to the list
 * row content.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The callbacks are supplied by the caller: pick starts choosing the origin, overview is wired to
 * the ▣ button, card gets an object id, and route is only passed on to model.handoff. hasRoute
 * decides whether a row's arrow asks for confirmation first, and panelLimit caps the sheet height,
 * with the content scrolling beyond it.
 */
@Composable
fun ReachabilityPanel(
    model: ReachabilityViewModel,
    panelLimit: Dp,
    hasRoute: Boolean,
    pick: () -> Unit,
    overview: () -> Unit,
    card: (String) -> Unit,
    route: (RoutePoint, RoutePoint, String, JSONObject) -> Unit
) {
    // The return comes before every remember call, so while the panel is inactive those states are
    // not in the composition, and the dialog flags start at false or null when it becomes active
    // again.
    if (!model.active) return
    var showModeDialog by rememberSaveable { mutableStateOf(false) }
    // The MutableState object is kept, and not only its delegate, because it is passed into
    // ReachableItemContent so list rows can change whether the results dialog is shown.
    val results = rememberSaveable { mutableStateOf(false) }
    var showResults by results
    // This holds the objectId of a row whose route needs confirmation. It uses plain remember,
    // unlike the two flags above, so it is not restored after recreation. It is also passed to
    // ReachableItemContent.
    val pending = remember { mutableStateOf<String?>(null) }
    var selectedId by pending
    val sheet = MapkSpace.sheet
    Surface(shape = sheet, color = MaterialTheme.colorScheme.surfaceContainerLowest, shadowElevation = 4.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = panelLimit).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
        // A centred pill Surface with empty content serves as a visual handle at the top of the
        // sheet.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Surface(
                shape = MapkSpace.pill,
                color = MaterialTheme.colorScheme.outlineVariant,
                content = {}
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The arrow shows ▾ when expanded and ▴ when collapsed. The second button calls
            // model.close.
            MapkTextButton(onClick = { model.expanded = !model.expanded }, modifier = Modifier.weight(1f), content = { Text("По времени в пути " + if (model.expanded) "▾" else "▴") })
            MapkTextButton(onClick = model::close, content = { Text("✕") })
        }
        // While the origin is being picked, only the hint and a cancel button are shown, and all
        // search controls are hidden.
        if (model.picking) {
            Text("Нажмите на карту: откуда искать? GPS не запрашивается.", style = MaterialTheme.typography.bodySmall)
            MapkTextButton(onClick = model::cancelPick, content = { Text("Отмена") })
        } else {
            if (model.expanded) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    MapkTextButton(onClick = pick, modifier = Modifier.weight(1f), content = { Text(model.origin?.label ?: "Выбрать начало на карте") })
                    // The settings button uses the same gate as the chips below (not busy and not
                    // checking), so options cannot be changed while a search or access check runs.
                    MapkTextButton(onClick = { showModeDialog = true }, enabled = !model.busy && !model.checking, content = { Text("⚙") })
                }
                MapkActions { listOf("pedestrian", "bicycle", "auto").forEach { mode -> MapkFilterChip(selected = model.mode == mode, onClick = { model.mode(mode) }, enabled = !model.busy && !model.checking, label = { Text(routeModeLabel(mode)) }) } }
                MapkActions { listOf(5, 15, 30, 60).forEach { value -> MapkFilterChip(selected = model.minutes == value, onClick = { model.minutes(value) }, enabled = !model.busy && !model.checking, label = { Text("$value мин") }) } }
                Text("Приблизительная область. Объекты проверяются по дорогам; время без текущих пробок и расчёта уклонов. Последние до 30 м к точке не рассчитаны.", style = MaterialTheme.typography.bodySmall)
                model.message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // Exactly one of two rows shows: the action buttons when idle, or a spinner with a
                // stop button calling model.cancel while busy or checking. The spinner text
                // prefers the access-check message when checking is true.
                if (!model.busy && !model.checking) MapkActions {
                    // This is disabled until an origin exists. The label is "Найти" while
                    // model.page is null and "Заново" after that. The call without arguments is
                    // the fresh search, unlike search(true) used to continue.
                    MapkButton(onClick = { model.search() }, enabled = model.origin != null) { Text(if (model.page == null) "Найти" else "Заново") }
                    if (model.shown != null) {
                        MapkOutlinedButton(onClick = { showResults = true }) { Text("Найдено: ${model.shownRows.size}") }
                        MapkTextButton(onClick = overview, content = { Text("▣") })
                    }
                } else Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp); Text(if (model.checking) " Проверяем доступ…" else " Ищем доступные объекты…", style = MaterialTheme.typography.bodySmall); MapkTextButton(onClick = model::cancel, content = { Text("Стоп") }) }
                // An inline preview of at most the first three rows. The full list lives in the
                // results dialog.
                if (model.shown != null) {
                    MapkSectionTitle("Найдено: ${model.shownRows.size}")
                    if (model.shown?.partial == true) Text("Пока проверена часть объектов. Можно продолжить поиск.", style = MaterialTheme.typography.bodyMedium)
                    if (model.shownRows.isEmpty()) Text("В проверенной части подходящих объектов нет. Измените начало или время.")
                    model.shownRows.take(3).forEach { item ->
                        MapkCard(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                                Text(item.point.label, style = MaterialTheme.typography.titleMedium)
                                Text("${routeDuration(item.seconds)} · ${routeDistance(item.meters)}", style = MaterialTheme.typography.bodyMedium)
                                MapkActions {
                                    // Every row is expected to have a non-null objectId, because
                                    // the !! throws otherwise. The same assumption is made for
                                    // list keys and the confirmation lookup.
                                    MapkTextButton(onClick = { card(item.point.objectId!!) }, content = { Text("ⓘ") })
                                    // With an active route, this only records the id, which opens
                                    // the confirmation dialog at the bottom. Without one, it hands
                                    // the row to the model at once.
                                    MapkTonalButton(onClick = { if (hasRoute) selectedId = item.point.objectId else model.handoff(item, route) }, content = { Text("→") })
                                }
                            }
                        }
                    }
                    // The link appears only when rows are hidden from the preview. For example,
                    // five rows show three cards plus this button.
                    if (model.shownRows.size > 3) MapkTextButton(onClick = { showResults = true }, content = { Text("Все найденные") })
                    // search(true) continues from the current result and is offered only while
                    // shown.next is non-null.
                    if (model.shown?.next != null) MapkOutlinedButton(onClick = { model.search(true) }, enabled = !model.busy && !model.checking) { Text("Продолжить поиск") }
                }
            }
        }
        }
    }
    // Mode, minutes and option changes here call the model directly. No busy gating is needed
    // inside, since the button that opens this dialog is already disabled during work.
    if (showModeDialog) AlertDialog(
        onDismissRequest = { showModeDialog = false }, confirmButton = { MapkTextButton(onClick = { showModeDialog = false }, content = { Text("Готово") }) },
        title = { Text("Настройки округа") },
        text = { Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { Text("Способ передвижения");
            // The radio button and the label button both call model.mode, so tapping either one
            // selects the mode.
            listOf("pedestrian", "auto", "bicycle").forEach { mode -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = model.mode == mode, onClick = { model.mode(mode) }); MapkTextButton(onClick = { model.mode(mode) }, content = { Text(routeModeLabel(mode)) }) } }
            Text("Не больше минут")
            MapkActions { listOf(5, 15, 30, 60).forEach { value -> MapkFilterChip(selected = model.minutes == value, onClick = { model.minutes(value) }, label = { Text("$value") }) } }
            // The tolls option appears only for auto, while the ferries checkbox shows for every
            // mode.
            if (model.mode == "auto") Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = model.tolls, onCheckedChange = { model.options(tolls = it) }); Text("Предпочитать бесплатные дороги") }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = model.ferries, onCheckedChange = { model.options(ferries = it) }); Text("Предпочитать путь без паромов") }
            // Each bicycle option builds a new value with copy that changes one field and sends it
            // through model.options, keeping the other bicycle fields.
            if (model.mode == "bicycle") { Text("Велосипед"); listOf("hybrid" to "Городской / гибрид", "road" to "Шоссейный", "mountain" to "Горный").forEach { (value, label) -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = model.bicycle.type == value, onClick = { model.options(bicycle = model.bicycle.copy(type = value)) }); Text(label) } }; Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = model.bicycle.quietRoads, onCheckedChange = { model.options(bicycle = model.bicycle.copy(quietRoads = it)) }); Text("Предпочитать тихие дороги") }; Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = model.bicycle.smoothSurface, onCheckedChange = { model.options(bicycle = model.bicycle.copy(smoothSurface = it)) }); Text("Предпочитать ровное покрытие") }; Text("Без расчёта уклонов. Качество покрытия зависит от данных OSM.", style = MaterialTheme.typography.bodySmall) }
            Text("Это предпочтения, не строгие запреты. Изменение настроек сбрасывает результат.", style = MaterialTheme.typography.bodySmall) } }
    )
    // The confirm slot switches between "continue search" when shown.next exists and "close".
    // Without a result, the body shows model.message, or else a continue-search or
    // confirming-access note depending on busy. Rows are keyed by objectId, and each row's content
    // gets results, pending, card and route so it can act on these states.
    if (showResults) AlertDialog(
        onDismissRequest = { showResults = false },
        confirmButton = { val shown = model.shown; if (shown?.next != null) MapkTextButton(onClick = { model.search(true) }, content = { Text("Продолжить поиск") }) else MapkTextButton(onClick = { showResults = false }, content = { Text("Закрыть") }) },
        dismissButton = { MapkTextButton(onClick = { showResults = false }, content = { Text("Закрыть") }) },
        title = { Text("Доступно за ${model.minutes} мин") },
        text = { Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { val shown = model.shown; if (shown == null) Text(model.message ?: if (model.busy) "Продолжаем поиск…" else "Подтверждаем доступ…") else { Text(if (shown.partial) "Пока проверена часть объектов. Список отсортирован среди найденных; после продолжения он может измениться." else "Проверены объекты в области поиска. Ближайшие по времени — в начале списка.", style = MaterialTheme.typography.bodySmall); Text("Проверено: ${shown.checked} · найдено: ${model.shownRows.size}", style = MaterialTheme.typography.labelSmall); if (shown.limited) Text("В области больше 200 доступных объектов. Поиск охватывает первые 200. Для более полного результата уменьшьте время или измените начало.", style = MaterialTheme.typography.bodySmall); if (model.shownRows.isEmpty()) Text("В проверенной части подходящих объектов нет."); LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) { val rows = model.shownRows; items(rows.size, ReachableItemKey({ (it as ReachableObject).point.objectId!! }, rows), ReachableItemContentType(ReachableItemNoContentType, rows)) { ReachableItemContent(rows, card, results, hasRoute, model, route, pending)(this, it) }
        }; Text("Оценка до дороги рядом с объектом. Область может не включать все достижимые места. Данные OSM: ${shown.date}.", style = MaterialTheme.typography.labelSmall) } } }
    )
    // The confirmation shows only while selectedId matches a current row. For example, after
    // tapping → on the row with id "a" while a route exists, it opens. Confirming clears the id
    // before calling handoff, and cancel only clears it. If the rows change and no longer contain
    // that id, the dialog disappears even though selectedId stays set.
    model.shownRows.firstOrNull { it.point.objectId == selectedId }?.let { selected -> AlertDialog(onDismissRequest = { selectedId = null }, confirmButton = { MapkTextButton(onClick = { selectedId = null; model.handoff(selected, route) }, content = { Text("Заменить маршрут") }) }, dismissButton = { MapkTextButton(onClick = { selectedId = null }, content = { Text("Отмена") }) }, title = { Text("Заменить текущий маршрут?") }, text = { Text("Будет подготовлен маршрут к «${selected.point.label}». Текущее ведение остановится. Сохранённые маршруты останутся в объектах.") }) }
}
