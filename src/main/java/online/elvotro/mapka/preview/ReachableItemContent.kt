/*
 * Renders one row of the reachability results for a lazy list that calls it with an item index.
 * The row shows the item's label, its travel time, distance and snap distance, and two buttons.
 * The buttons act through the callbacks and the shared results and pending states passed in.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Row of the reachability results list: label, travel time and distance, and two actions.
class ReachableItemContent(
    private val items: List<ReachableObject>,
    private val card: (String) -> Unit,
    private val results: MutableState<Boolean>,
    private val hasRoute: Boolean,
    private val model: ReachabilityViewModel,
    private val route: (RoutePoint, RoutePoint, String, JSONObject) -> Unit,
    private val pending: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        @Suppress("UNUSED_PARAMETER")
        override operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must lie within items, or the lookup throws.
            val item = items[index]
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(item.point.label, style = MaterialTheme.typography.titleSmall)
                // routeDuration and routeDistance format the seconds and meters, and snap is shown
                // as whole meters.
                Text("${routeDuration(item.seconds)} \u00b7 ${routeDistance(item.meters)} \u00b7 точка на дороге отстоит на ${item.snap} м", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.Top) {
                    // Opening the card also sets results to false, which dismisses the results
                    // list in the same step.
                    MapkTextButton({ card(item.point.objectId!!); results.value = false }, content = ReachabilityScreenLabels.rowCardLabel)
                    MapkTextButton({
                        // With a route present, only the object id is stored in pending; otherwise
                        // the view model receives the item and the route callback.
                        if (hasRoute) pending.value = item.point.objectId else model.handoff(item, route)
                    }, content = ReachabilityScreenLabels.rowRouteLabel)
                }
                HorizontalDivider()
            }
        }
    }
