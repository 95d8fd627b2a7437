/*
 * Builds the home screen's bottom tab bar and shared page pieces with Compose. homeSections pairs
 * each section key with a label. HomeNavigation turns every pair into a tab and reports taps
 * through select with that key, while HomeIcon draws the outline icon named by the same key.
 * RetainedSection keeps a hidden section composed but zero-sized, so its remembered state survives
 * tab switches. HomePage and HomeAction build scrolling pages and tappable cards that reuse
 * HomeIcon.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Each pair is a section key and its label. The key is both what HomeNavigation passes to select
 * and the icon name given to HomeIcon, so each key here needs a matching branch in HomeIcon. List
 * order is tab order from left to right.
 */
internal val homeSections = listOf("map" to "Карта", "calendar" to "Календарь", "mine" to "Моё", "profile" to "Профиль")

@Composable
internal fun HomeIcon(name: String) {
    // Read here because the Canvas draw lambda is not composable. The enclosing Surface's
    // contentColor therefore decides the stroke and fill color.
    val color = LocalContentColor.current
    Canvas(Modifier.size(24.dp)) {
        // All m and l calls add to this one path, which is stroked once at the end. Circles are
        // drawn at once, so they sit beneath the path.
        val path = Path()
        // Coordinates are given on a 24x24 grid and scaled to the canvas size.
        fun m(x: Float, y: Float) = path.moveTo(size.width * x / 24f, size.height * y / 24f)
        // Example: on a 24dp canvas at density 2 (48px), l(21f, 2f) goes to (42px, 4px).
        fun l(x: Float, y: Float) = path.lineTo(size.width * x / 24f, size.height * y / 24f)
        // A name with no branch leaves the path empty, so nothing is drawn. "tracks" and "route"
        // share one drawing, as do "pin" and "city". The pin's cubicTo calls use pixel coordinates
        // directly and end at (width/2, 23/24 of height), the same point as m(12f, 23f), which
        // closes the outline.
        when (name) {
            "map" -> { m(3f,5f);l(9f,2f);l(15f,5f);l(21f,2f);l(21f,19f);l(15f,22f);l(9f,19f);l(3f,22f);path.close();m(9f,2f);l(9f,19f);m(15f,5f);l(15f,22f) }
            "profile" -> { drawCircle(color, size.width * .18f, Offset(size.width / 2f, size.height * .28f), style = Stroke(2.dp.toPx())); m(3f,22f);l(3f,18f);l(7f,14f);l(17f,14f);l(21f,18f);l(21f,22f) }
            "groups" -> { drawCircle(color, size.width * .15f, Offset(size.width * .4f, size.height * .3f), style = Stroke(2.dp.toPx())); drawCircle(color, size.width * .12f, Offset(size.width * .8f, size.height * .35f), style = Stroke(2.dp.toPx())); m(2f,22f);l(2f,17f);l(6f,13f);l(13f,13f);l(17f,17f);l(17f,22f);m(18f,13f);l(22f,16f);l(22f,21f) }
            "calendar" -> { m(3f,5f);l(21f,5f);l(21f,22f);l(3f,22f);path.close();m(3f,10f);l(21f,10f);m(8f,2f);l(8f,7f);m(16f,2f);l(16f,7f);m(7f,15f);l(10f,15f);m(14f,15f);l(17f,15f) }
            "collection" -> { m(5f,3f);l(19f,3f);l(19f,22f);l(12f,17f);l(5f,22f);path.close() }
            "tracks" -> { drawCircle(color, 3.dp.toPx(), Offset(size.width*.22f,size.height*.78f), style=Stroke(2.dp.toPx())); drawCircle(color, 3.dp.toPx(), Offset(size.width*.78f,size.height*.22f), style=Stroke(2.dp.toPx())); m(7f,17f);l(17f,7f) }
            "route" -> { drawCircle(color, 3.dp.toPx(), Offset(size.width*.22f,size.height*.78f), style=Stroke(2.dp.toPx())); drawCircle(color, 3.dp.toPx(), Offset(size.width*.78f,size.height*.22f), style=Stroke(2.dp.toPx())); m(7f,17f);l(17f,7f) }
            "pin" -> { drawCircle(color, 3.dp.toPx(), Offset(size.width*.5f,size.height*.38f), style=Stroke(2.dp.toPx())); m(12f,23f);path.cubicTo(0f,size.height*.5f,0f,0f,size.width*.5f,1.dp.toPx());path.cubicTo(size.width,0f,size.width,size.height*.5f,size.width*.5f,size.height*23/24f) }
            "city" -> { drawCircle(color, 3.dp.toPx(), Offset(size.width*.5f,size.height*.38f), style=Stroke(2.dp.toPx())); m(12f,23f);path.cubicTo(0f,size.height*.5f,0f,0f,size.width*.5f,1.dp.toPx());path.cubicTo(size.width,0f,size.width,size.height*.5f,size.width*.5f,size.height*23/24f) }
            "location" -> { drawCircle(color, size.width * .27f, style = Stroke(2.dp.toPx())); drawCircle(color, size.width * .09f); m(12f,1f);l(12f,5f);m(12f,19f);l(12f,23f);m(1f,12f);l(5f,12f);m(19f,12f);l(23f,12f) }
            "filter", "list" -> { m(3f,6f);l(21f,6f);m(3f,12f);l(21f,12f);m(3f,18f);l(21f,18f); if (name == "filter") { m(8f,3f);l(8f,9f);m(16f,9f);l(16f,15f);m(9f,15f);l(9f,21f) } }
            "info" -> { drawCircle(color, size.width * .42f, style = Stroke(2.dp.toPx())); m(12f,11f); l(12f,18f); m(12f,6f); l(12f,8f) }
            "time" -> { drawCircle(color, size.width * .42f, style = Stroke(2.dp.toPx())); m(12f,5f); l(12f,12f); l(17f,15f) }
            "next" -> { m(9f,5f); l(16f,12f); l(9f,19f) }
            "mine" -> { m(3f,5f); l(10f,5f); l(12f,8f); l(21f,8f); l(21f,21f); l(3f,21f); path.close() }
            "lock" -> { m(5f,10f); l(19f,10f); l(19f,22f); l(5f,22f); path.close(); m(8f,10f); l(8f,5f); l(10f,2f); l(14f,2f); l(16f,5f); l(16f,10f) }
            "exit" -> { m(10f,3f); l(3f,3f); l(3f,21f); l(10f,21f); m(9f,12f); l(22f,12f); m(17f,7f); l(22f,12f); l(17f,17f) }
            "edit" -> { m(4f,16f); l(17f,3f); l(21f,7f); l(8f,20f); l(3f,21f); path.close() }
            "bolt" -> { m(14f,1f); l(4f,14f); l(11f,14f); l(10f,23f); l(21f,9f); l(14f,9f); path.close() }
            "back" -> { m(19f,12f); l(5f,12f); m(11f,5f); l(4f,12f); l(11f,19f) }
        }
        // Closed shapes are outlined, not filled. The only filled mark is the small centre dot in
        // "location", which uses drawCircle's default fill.
        drawPath(path, color, style = Stroke(2.dp.toPx()))
    }
}

@Composable
internal fun HomeNavigation(selected: String, select: (String) -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
        // selectableGroup marks the row as one single-choice group for accessibility services.
        Row(
            Modifier.fillMaxWidth().selectableGroup().heightIn(min = 64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            homeSections.forEach { (section, label) ->
                val active = selected == section
                // weight(1f) splits the width equally, so on a 360dp screen each of the four tabs
                // gets 90dp. onClick only reports the key. The tab looks selected only after the
                // caller passes that key back as selected.
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 64.dp)
                        .selectable(
                            selected = active,
                            role = Role.Tab,
                            onClick = { select(section) },
                        )
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The pill behind the icon is transparent when inactive. Its contentColor
                    // becomes the LocalContentColor that HomeIcon strokes with.
                    Surface(
                        shape = MapkSpace.pill,
                        color = if (active) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                        contentColor = if (active) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    ) {
                        Box(
                            Modifier.size(width = 56.dp, height = 32.dp),
                            Alignment.Center,
                        ) { HomeIcon(section) }
                    }
                    // Active labels switch to SemiBold, so selection is shown by weight as well as
                    // by the icon's color.
                    Text(
                        label,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(horizontal = 2.dp),
                    )
                }
            }
        }
    }
}

// Keeps the content composed while hidden, but without size, focus or semantics.
@Composable
internal fun RetainedSection(visible: Boolean, content: @Composable () -> Unit) {
    // While hidden, semantics are cleared so accessibility services skip the content, and focus is
    // disabled so keyboard or D-pad focus can't land on something invisible.
    val layoutModifier = if (visible) {
        Modifier
    } else {
        Modifier
            .clearAndSetSemantics {}
            .focusProperties { canFocus = false }
    }
    Layout(content, modifier = layoutModifier) { measurables, constraints ->
        if (!visible) {
            // Children are neither measured nor placed, so they draw nothing. They still stay in
            // composition, so remembered state is kept until the section is visible again.
            layout(0, 0) {}
        } else {
            // Each child gets the full incoming constraints and is placed at the origin, so
            // several children overlap.
            val placeables = measurables.map { it.measure(constraints) }
            // The layout takes the maximum size, so it expects bounded constraints. Under an
            // unbounded height, such as inside a vertical scroll, maxHeight would be infinite.
            layout(constraints.maxWidth, constraints.maxHeight) {
                placeables.forEach { it.place(0, 0) }
            }
        }
    }
}

@Composable
internal fun HomePage(title: String, logo: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        // verticalScroll comes before padding, so the page padding lies inside the scrolled
        // content and moves with it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MapkSpace.page),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The optional logo sits above the title and gets the same 16dp spacing.
            if (logo) MapkLogo()
            Text(title, style = MaterialTheme.typography.headlineMedium)
            // Content runs in this ColumnScope, so its children share the 16dp spacing and page
            // padding.
            content()
        }
    }
}

@Composable
internal fun HomeAction(title: String, description: String, icon: String = "mine", action: () -> Unit) {
    // The whole card is the click target, and action runs on a tap anywhere on it.
    MapkCard(onClick = action, modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A 48dp tile with primary-container colors frames the icon. The icon defaults to
            // "mine" when none is given.
            Surface(
                shape = MapkSpace.field,
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) { Box(Modifier.size(48.dp), Alignment.Center) { HomeIcon(icon) } }
            // weight(1f) fills the space between the tile and the chevron, so long text wraps
            // instead of pushing the chevron out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // The trailing chevron takes the card's content color, because only the leading tile
            // overrides it.
            HomeIcon("next")
        }
    }
}
