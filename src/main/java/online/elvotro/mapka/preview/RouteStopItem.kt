/*
 * Renders one stop row in a lazy list of route points: a header with a badge, a title and the
 * point's label, then two action buttons, then reorder and remove controls and a divider. The
 * badge and title come from routeStopIdentity, which gets the row index, the size of model.points
 * and whether model.from and model.to are set. Each button is handed an action object built from
 * the model, the index or the point it needs, and removal only writes to the shared removing
 * state.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One row of the route stops list: stop title, focus/edit actions, reorder and remove controls. */
class RouteStopItem(
    private val items: List<RoutePoint>,
    private val model: RoutingViewModel,
    private val focus: (Double, Double) -> Unit,
    private val removing: MutableState<Pair<Int, RoutePoint>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The point is read from items, while the count and move limits below use model.points, so
        // both lists must match by index.
        val point = items[index]
        val identity = routeStopIdentity(
            index = index,
            count = model.points.size,
            hasStart = model.from != null,
            hasFinish = model.to != null,
        )
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                StopBadge(identity)
                // Weight 1f lets the text column take all width left after the badge.
                Column(Modifier.weight(1f)) {
                    Text(identity.title, style = MaterialTheme.typography.titleMedium)
                    Text(point.label, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(Modifier.fillMaxWidth()) {
                // Equal weights split the row evenly between the two buttons.
                MapkTextButton(FocusStopAction(focus, point, model), Modifier.weight(1f), content = onMapText)
                MapkTextButton(ChooseStopAction(model, index), Modifier.weight(1f), content = changePointText)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Up is disabled at index 0, so moveStop never gets -1. Each label names the stop
                // so screen readers can tell the rows apart.
                MapkTextButton(
                    MoveUpAction(model, index),
                    Modifier.semantics(properties = MoveUpDescription(identity)),
                    enabled = index > 0,
                    content = upArrow,
                )
                // Down is disabled on the last index; with 3 points lastIndex is 2, so row 2
                // cannot move down.
                MapkTextButton(
                    MoveDownAction(model, index),
                    Modifier.semantics(properties = MoveDownDescription(identity)),
                    enabled = index < model.points.lastIndex,
                    content = downArrow,
                )
                // The weighted spacer pushes the remove button to the row's end.
                Spacer(Modifier.weight(1f))
                // Remove only records the index and point in removing; nothing is deleted
                // here, and whoever holds that state acts on the pair.
                MapkTextButton(
                    RemoveStopAction(index, point, removing),
                    Modifier.semantics(properties = RemoveDescription(identity)),
                    content = deleteText,
                )
            }
            HorizontalDivider()
        }
    }
}
