/*
 * Shows a full-screen dialog where the user picks points from a collection, puts them in order and
 * goes on to a route. All displayed state is read from CollectionTripViewModel, and every edit is
 * sent back through its methods. While the model is checking access, only a status line and the
 * Refresh button appear. Otherwise the screen lists the selected stops, the round-trip switch and
 * the rows that can be added. Continuing calls model.refresh with openRoute as the ready callback,
 * after a local confirmation step when hasRoute is true.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.Composable

/** Экран сборки маршрута из точек коллекции. */
@Composable
fun CollectionTripScreen(
    model: CollectionTripViewModel,
    hasRoute: Boolean,
    openRoute: (List<RoutePoint>, Boolean) -> Unit
) {
    // With no id the function emits nothing, so the dialog is on screen only while the model has a
    // collection open.
    val id = model.id ?: return
    // Remembered with id as its key, so opening another collection resets a pending confirmation
    // to false.
    val replaceConfirm = remember(id) { mutableStateOf(false) }
    // Both the dialog's dismiss request and the header's close action call model.close(). The
    // full-window surface is why the column below pads itself with safeDrawing insets.
    MapkDialog({ model.close() }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MapkPanelHeader({ model.close() })
                Text("Маршрут по коллекции", style = MaterialTheme.typography.headlineMedium)
                model.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // busy also disables Continue and Refresh below, while the arrow, remove, checkbox
                // and "show more" controls stay enabled.
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // While checking, the selection list, the switch and Continue are hidden; the
                // Refresh button after this if/else is still shown.
                if (model.checking) {
                    Text("Проверяем доступ к коллекции и выбранным объектам…")
                } else {
                    Text(model.name, style = MaterialTheme.typography.titleMedium)
                    Text("Выберите от 2 объектов. Первый — старт, последний — финиш. Стрелки меняют порядок. На карте можно будет заменить старт или финиш, в том числе своей позицией.")
                    Text("Выбрано: ${model.selected.size}", style = MaterialTheme.typography.titleMedium)
                    model.selected.forEachIndexed { index, point ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The first point is marked as start, and the last is marked as finish
                            // only when roundTrip is off. For example, with A, B, C and roundTrip
                            // on, the rows read "1. A · Старт", "2. B", "3. C". A single point
                            // gets only the start mark because index 0 is tested first.
                            Text(
                                "${index + 1}. ${point.label}" + when {
                                    index == 0 -> " · Старт"
                                    index == model.selected.lastIndex && !model.roundTrip -> " · Финиш"
                                    else -> ""
                                },
                                modifier = Modifier.weight(1f)
                            )
                            // Up is disabled on the first row and down on the last, so move is
                            // only called with a step of -1 or +1 that stays in range.
                            MapkTextButton({ model.move(index, -1) }, enabled = index > 0) { Text("↑") }
                            MapkTextButton({ model.move(index, 1) }, enabled = index < model.selected.lastIndex) { Text("↓") }
                            MapkTextButton({ model.remove(index) }) { Text("Удалить") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Вернуться к старту", modifier = Modifier.weight(1f))
                        Switch(model.roundTrip, { model.loop(it) })
                    }
                    // This is hint text only: the 9 and 10 point limits are not checked on this
                    // screen.
                    Text(
                        if (model.roundTrip) {
                            "Возврат займёт десятую точку: можно выбрать до 9 объектов."
                        } else {
                            "До 10 точек, включая начало и конец."
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Enabled only with at least two selected points and no request in progress.
                    MapkButton(
                        {
                            // If a route already exists, refresh waits for the AlertDialog's
                            // confirm button. Otherwise it runs at once with openRoute as its
                            // ready callback.
                            if (hasRoute) {
                                replaceConfirm.value = true
                            } else {
                                model.refresh(ready = openRoute)
                            }
                        },
                        enabled = model.selected.size >= 2 && !model.busy
                    ) { Text("Продолжить") }
                    HorizontalDivider()
                    Text("Доступные точки коллекции", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Показаны только доступные вам точечные объекты. Закрытые свойства не раскрываются. Сохранённые маршруты не используются как остановки.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    model.rows.forEach { row ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A row is checked when any selected point's objectId equals the row's
                            // "id" string. toggle receives the whole row, so the model decides
                            // whether to add or remove it.
                            Checkbox(model.selected.any { it.objectId == row.getString("id") }, { model.toggle(row) })
                            Text(row.getString("title"), modifier = Modifier.weight(1f))
                        }
                    }
                    if (model.rows.isEmpty()) Text("На этой странице нет доступных точек.")
                    // Shown only while next is non-null, and that value is passed to refresh; the
                    // Refresh button passes null instead.
                    model.next?.let { MapkTextButton({ model.refresh(it) }) { Text("Показать ещё") } }
                }
                MapkTextButton({ model.refresh(null) }, enabled = !model.busy) { Text("Обновить") }
            }
        }
    }
    // Drawn outside MapkDialog. Dismissing or cancelling only clears the flag. Confirming clears
    // it and then calls refresh with the same openRoute callback as the direct path.
    if (replaceConfirm.value) AlertDialog(
        onDismissRequest = { replaceConfirm.value = false },
        confirmButton = {
            MapkTextButton({
                replaceConfirm.value = false
                model.refresh(ready = openRoute)
            }) { Text("Продолжить") }
        },
        dismissButton = { MapkTextButton({ replaceConfirm.value = false }) { Text("Отмена") } },
        title = { Text("Заменить текущий маршрут?") },
        text = { Text("Новый маршрут заменит текущий. После сохранения текущий можно будет вернуть по кнопке «Вернуть».") }
    )
}
