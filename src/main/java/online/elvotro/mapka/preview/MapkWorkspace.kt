/*
 * Splits the space between a map and a scrollable panel column, side by side or stacked depending
 * on sidebar. The measure policy measures the panels first within a capped share, then gives the
 * map a fixed size equal to what is left, and places the panels right of the map or below it.
 * Children are taken by position, so the map must stay first and the panels second.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints

@Composable
fun MapkWorkspace(
    sidebar: Boolean,
    modifier: Modifier = Modifier,
    main: @Composable () -> Unit,
    panels: @Composable () -> Unit,
) {
    // Keyed on sidebar, so switching modes builds a new policy and re-measures with the other
    // split.
    val measurePolicy = remember(sidebar) {
        MeasurePolicy { children, constraints ->
            val maxWidth = constraints.maxWidth
            val maxHeight = constraints.maxHeight
            // Panels get at most 46% of the width beside the map or 48% of the height below it,
            // e.g. width 1000 caps them at 460.
            val assistWidth = if (sidebar) (maxWidth * 0.46f).toInt() else maxWidth
            val assistHeight = if (sidebar) maxHeight else (maxHeight * 0.48f).toInt()
            val assistMeasurable = children[1]
            val assist = assistMeasurable.measure(
                Constraints(maxWidth = assistWidth, maxHeight = assistHeight),
            )
            // Panels sit beside the map only in sidebar mode and when they have content
            val useSidebar = sidebar && assist.height > 0
            val mainWidth = if (useSidebar) maxWidth - assist.width else maxWidth
            val mainHeight = if (useSidebar) maxHeight else maxHeight - assist.height
            val mainMeasurable = children[0]
            val map = mainMeasurable.measure(
                Constraints.fixed(
                    mainWidth.coerceAtLeast(0),
                    mainHeight.coerceAtLeast(0),
                ),
            )
            layout(maxWidth, maxHeight) {
                map.placeRelative(0, 0)
                assist.placeRelative(
                    x = if (useSidebar) map.width else 0,
                    y = if (useSidebar) 0 else map.height,
                )
            }
        }
    }
    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            Box(contentAlignment = Alignment.TopStart) { main() }
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) { panels() }
        },
    )
}
