/*
 * Shows a full-screen comparison between the user's current stop order and a suggested order held
 * in model.suggestion, and draws nothing while no suggestion exists. The user's order and the
 * suggestion are each shown with distance, estimated duration and a numbered list of points. The
 * system dismiss request, the header close action and the keep button all call
 * model.dismissSuggestion, while the apply button calls model.applySuggestion. While the model is
 * checking or suspended, only the header, the title and a waiting message are shown.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

internal val applySuggestion: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Применить предложение")
}

internal val keepOrder: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Оставить мой порядок")
}

@Composable
internal fun RouteSuggestionDialog(model: RoutingViewModel) {
    // The early return means the dialog exists only while a suggestion is present, so the code
    // below may read it without null checks.
    val suggestion = model.suggestion ?: return
    MapkDialog(
        onDismissRequest = {
            model.dismissSuggestion()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .verticalScroll(rememberScrollState())
                    .padding(MapkSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MapkPanelHeader(
                    close = {
                        model.dismissSuggestion()
                    },
                )
                Text("Сравнение порядка", style = MaterialTheme.typography.headlineMedium)
                // return@Column ends only the column's content, leaving out the comparison and
                // both buttons while access is still being checked.
                if (model.checking || model.suspended) {
                    Text("Проверяем доступ к остановкам…")
                    return@Column
                }
                Text("Ваш порядок", style = MaterialTheme.typography.titleLarge)
                // The user's order is shown with the suggestion's own figures for it, so both
                // halves compare numbers that came from the same suggestion.
                Text(
                    "${routeDistance(suggestion.originalDistance)} · ≈${routeDuration(suggestion.originalSeconds)}",
                )
                model.points.forEachIndexed { index, point ->
                    Text("${index + 1}. ${point.label}")
                }
                HorizontalDivider()
                Text("Предложение Valhalla", style = MaterialTheme.typography.titleLarge)
                Text(
                    "${routeDistance(suggestion.route.distance)} · ≈${routeDuration(suggestion.route.seconds)}",
                )
                suggestion.order.forEachIndexed { index, originalIndex ->
                    Text("${index + 1}. ${model.points[originalIndex].label} (было ${originalIndex + 1})")
                }
                // The note appears only when order equals 0 until the last index exactly, for
                // example [0, 1, 2] for three points.
                if (suggestion.order == model.points.indices.toList())
                    Text("Предложенный порядок совпал с вашим.")
                Text(
                    "Начало и финиш сохранены, все остановки включены. Это предложение с учётом дорог и выбранного режима, без гарантии самого короткого или быстрого пути. Время — без текущих пробок.",
                )
                Text(
                    "Применение изменяет только черновик. Сохранение выполняется отдельной кнопкой.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Applying is disabled while model.busy is true, and the hint above says it
                // changes only the draft, not the saved route.
                MapkButton(
                    onClick = {
                        model.applySuggestion()
                    },
                    enabled = !model.busy,
                ) { Text("Применить порядок") }
                MapkOutlinedButton(onClick = {
                    model.dismissSuggestion()
                }) { Text("Оставить как есть") }
            }
        }
    }
}
