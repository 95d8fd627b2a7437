/*
 * Shows a full-screen dialog listing the route's points, each as its own list row, with a header
 * and a footer for picking the start, the finish or another stop on the map. While the model is
 * checking or suspended, only a waiting message replaces the rows and footer. Deleting a stop
 * takes two steps: a row stores an index-and-point pair in stopState, and a confirmation dialog
 * then appears only while that index still holds the same point. The shared Text lambdas supply
 * button labels, and StopBadge draws the coloured circle marker used for a stop.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.toColorInt

/**
 * Waiting message shown as a single lazy-list item while point access is being checked.
 */
internal val checkingAccess: @Composable LazyItemScope.() -> Unit = {
    Text("Проверяем доступ к точкам…")
}

/**
 * Label lambdas like this one are passed as the RowScope content of buttons.
 */
internal val onMapText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("На карте")
}

internal val changePointText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Изменить точку")
}

internal val upArrow: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("↑")
}

internal val downArrow: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("↓")
}

internal val deleteText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Удалить")
}

internal val chooseStart: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("А · Выбрать старт")
}

internal val chooseFinish: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Б · Выбрать финиш")
}

internal val addStopOnMap: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("+ Остановка на карте")
}

internal val removeFromRoute: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Удалить из маршрута")
}

internal val keepText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Оставить")
}

/**
 * The badge is a circle at least 36dp across, filled with identity.color and labelled in
 * identity.ink; both strings go through toColorInt, which throws IllegalArgumentException for text
 * it cannot parse as a colour.
 */
@Composable
internal fun StopBadge(identity: RouteStopIdentity) {
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 36.dp, minHeight = 36.dp)
            .background(Color(identity.color.toColorInt()), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            identity.label,
            style = MaterialTheme.typography.titleMedium,
            color = Color(identity.ink.toColorInt()),
            modifier = Modifier.padding(4.dp)
        )
    }
}

@Composable
fun RouteStopsDialog(model: RoutingViewModel, focus: (Double, Double) -> Unit) {
    // Holds the stop awaiting delete confirmation as an index and the point seen at that index;
    // null means no confirmation is pending.
    val stopState = remember { mutableStateOf<Pair<Int, RoutePoint>?>(null) }
    // Item 0 is the header, so a focused stop at index i is item i + 1. The index is first capped
    // at the last point: stopFocus 7 with 3 points gives min(7, 2) + 1 = 3, the third stop's row.
    // With no points lastIndex is -1, the cap becomes 0, and item 1 is the footer. A null
    // stopFocus starts at the top.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = model.stopFocus
            ?.let { it.coerceAtMost(model.points.lastIndex.coerceAtLeast(0)) + 1 } ?: 0
    )
    // The request is dropped while checking or suspended, or once the list has changed so that the
    // stored index no longer holds the same point, which keeps the dialog from naming the wrong
    // stop.
    val pendingStop = stopState.value?.takeIf { (index, point) ->
        !model.checking && !model.suspended && model.points.getOrNull(index) == point
    }
    // Dismissing the dialog or tapping the header's close action clears model.stopPanel.
    MapkDialog(
        onDismissRequest = { model.stopPanel = false },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp),
                state = listState
            ) {
                item {
                    MapkPanelHeader({ model.stopPanel = false })
                    Text("Точки маршрута", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "А — старт · 1, 2… — остановки · Б — финиш. Цвета и метки совпадают с картой.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // While checking or suspended, the stop rows and the footer buttons are not shown
                // at all.
                if (model.checking || model.suspended) item {
                    checkingAccess()
                }
                else {
                    val points = model.points
                    // Each row focuses, replaces, reorders or (after confirmation) removes its stop.
                    val row = RouteStopItem(points, model, focus, stopState)
                    // Each row is keyed by its index together with the point's text, so moving a
                    // point gives its row a new key.
                    items(points.size, IndexedItemKey({ index, point -> "$index $point" }, points), IndexedItemType(points)) { row(this, it) }
                    item {
                        // The start and finish buttons appear only while that end is unset. Each
                        // one, like the add-stop button, closes the panel before calling
                        // model.choose.
                        if (model.from == null) MapkTextButton({ model.stopPanel = false; model.choose("from") }) {
                            chooseStart()
                        }
                        if (model.to == null) MapkTextButton({ model.stopPanel = false; model.choose("to") }) {
                            chooseFinish()
                        }
                        // Adding a stop is disabled once there are 10 points, the limit stated in
                        // the hint below.
                        MapkOutlinedButton({ model.stopPanel = false; model.choose("via") }, Modifier.fillMaxWidth(), enabled = model.points.size < 10) {
                            addStopOnMap()
                        }
                        Text("До 10 точек. После изменения постройте маршрут заново.", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
    pendingStop?.let { (index, point) ->
        val identity = routeStopIdentity(index, model.points.size, model.from != null, model.to != null)
        AlertDialog(
            onDismissRequest = { stopState.value = null },
            title = { Text("Удалить: " + identity.title + " (" + identity.label + ")?") },
            text = { Text(point.label + ". Точка будет убрана из маршрута. Сам объект на карте не удаляется. Сопровождение остановится, маршрут потребуется построить заново.") },
            confirmButton = {
                MapkTextButton({
                    // The index is checked again against the stored point before removal, so a
                    // list that changed while the dialog was open does not lose a different stop.
                    if (model.points.getOrNull(index) == point) model.removeStop(index)
                    stopState.value = null
                }) { removeFromRoute() }
            },
            dismissButton = { MapkTextButton({ stopState.value = null }) { keepText() } }
        )
    }
}
