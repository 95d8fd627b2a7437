/*
 * Draws one calendar month as a Monday-first grid of day tiles under a header row of weekday
 * abbreviations, all inside one horizontally scrollable column. The caller passes the month, the
 * selected date, a predicate that marks days with events, and a callback for taps. The grid keeps
 * no selection state of its own, so a tap only changes the highlight once the caller passes a new
 * selected date back in. Each tile gets a Russian spoken label, and the visible number and dot are
 * hidden from accessibility so nothing is read twice.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * hasEvents runs once for each day of the month on every recomposition, so a slow predicate slows
 * the whole grid.
 */
@Composable
fun MapkMonthGrid(
    month: YearMonth,
    selected: LocalDate,
    hasEvents: (LocalDate) -> Boolean,
    select: (LocalDate) -> Unit,
) {
    // Read from the system clock in the default zone on each composition, so the today ring moves
    // only when the grid recomposes.
    val today = LocalDate.now()

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The grid keeps a minimum width; narrower containers scroll it
        // horizontally as one unit.
        val gridWidth = maxWidth.coerceAtLeast(336.dp)

        // Inside horizontalScroll the width is unbounded, so the inner column's explicit width
        // gives the weighted cells a finite width to share: at the 336dp minimum each of the seven
        // columns is 48dp.
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            Column(Modifier.width(gridWidth)) {
                Row(Modifier.fillMaxWidth()) {
                    // These labels assume a Monday-first week and must stay in the same order as
                    // the Monday-based offset computed for firstOff below.
                    listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach {
                        Text(
                            it,
                            Modifier.weight(1f).padding(vertical = 12.dp),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this counts the blank
                // cells before day 1, from 0 to 6; a month starting on Wednesday gives 3 - 1 = 2.
                val firstOff = month.atDay(1).dayOfWeek.value - 1
                // This is the index of the last week row, not the row count, so the loop below
                // runs 0..lastWeek inclusive. For firstOff 2 and 31 days, (2 + 30) / 7 = 4, which
                // gives five rows.
                val lastWeek = ((firstOff + month.lengthOfMonth() - 1) / 7)

                for (w in 0..lastWeek) {
                    // IntrinsicSize.Min together with fillMaxHeight on the tiles makes every tile
                    // in a week as tall as the tallest one, so a tile with an event dot does not
                    // leave its neighbours shorter.
                    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                        for (d in 0 until 7) {
                            // Turns a cell position into a day of the month: with firstOff 2, cell
                            // (0, 0) gives -1 and is blank, while cell (0, 2) gives 1.
                            val idx = w * 7 + d - firstOff + 1
                            if (idx !in 1..month.lengthOfMonth()) {
                                // The blank cell takes the same weight as a tile, so the day
                                // columns stay lined up under the header.
                                Spacer(Modifier.weight(1f))
                            } else {
                                val date = month.atDay(idx)
                                val isSel = date == selected
                                val hasDot = hasEvents(date)

                                // The label gives the full date with Russian month and weekday
                                // names, then adds the today and event notes, and it becomes the
                                // tile's only spoken text.
                                val accessibilityLabel = buildString {
                                    append(
                                        date.format(
                                            DateTimeFormatter.ofPattern(
                                                "d MMMM yyyy, EEEE",
                                                Locale.forLanguageTag("ru")
                                            )
                                        )
                                    )
                                    if (date == today) append(", сегодня")
                                    if (hasDot) append(", есть события")
                                }

                                // onClick reports the date even when it is already selected, so
                                // select can be called again with the current value.
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        // Minimum tile height; larger text can
                                        // still grow the tile.
                                        .heightIn(min = 48.dp)
                                        .selectable(
                                            selected = isSel,
                                            onClick = { select(date) },
                                            role = Role.Button,
                                        )
                                        .semantics(mergeDescendants = true) {
                                            contentDescription = accessibilityLabel
                                        },
                                    shape = MapkSpace.pill,
                                    color = if (isSel) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.surface,
                                    contentColor = if (isSel) MaterialTheme.colorScheme.onPrimary
                                    else MaterialTheme.colorScheme.onSurface,
                                    tonalElevation = 0.dp,
                                    shadowElevation = 0.dp,
                                    border = when {
                                        // Today gets a 2dp ring; when today is also selected, the
                                        // ring uses onPrimary so it stays visible against the
                                        // primary fill.
                                        date != today -> null
                                        isSel -> BorderStroke(2.dp, MaterialTheme.colorScheme.onPrimary)
                                        else -> BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                                    },
                                ) {
                                    Column(
                                        Modifier.padding(vertical = 10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // clearAndSetSemantics removes the number's own text from
                                        // the merged tile node, so a screen reader speaks only the
                                        // label set on the Surface.
                                        Text(
                                            idx.toString(),
                                            Modifier.clearAndSetSemantics {},
                                            style = MaterialTheme.typography.bodyLarge,
                                        )
                                        // The dot appears only for days where hasEvents is true,
                                        // and its extra height is what the row's intrinsic sizing
                                        // evens out.
                                        if (hasDot) {
                                            Text(
                                                "•",
                                                Modifier.clearAndSetSemantics {},
                                                style = MaterialTheme.typography.labelMedium,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
