/*
 * Defines the app's light colour scheme, branded type scale and corner shapes, and a set of thin
 * composables over Material 3 components so that screens share one look. MapkTheme installs the
 * colours, type and shapes in MaterialTheme. The header, section title, action row, message and
 * Choice read MaterialTheme values, so they only take these settings when placed inside MapkTheme.
 * The wrappers pass their callbacks straight through and keep no state. The one exception is
 * Choice, which remembers whether its menu is open and reports a pick through its change callback.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Only a light scheme exists, and MapkTheme passes it unconditionally, so the system dark setting
 * has no effect on these colours.
 */
private val MapkColors = lightColorScheme(
    primary = Color(0xFF194B40),
    onPrimary = Color(0xFFFFFDF5),
    primaryContainer = Color(0xFFDDECE3),
    onPrimaryContainer = Color(0xFF12392F),
    secondary = Color(0xFF426557),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE6EEE7),
    onSecondaryContainer = Color(0xFF233F34),
    tertiary = Color(0xFF85502A),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF6E3D3),
    onTertiaryContainer = Color(0xFF573519),
    background = Color(0xFFFAF9F4),
    onBackground = Color(0xFF203C33),
    surface = Color(0xFFFAF9F4),
    onSurface = Color(0xFF203C33),
    surfaceVariant = Color(0xFFEBEEE5),
    onSurfaceVariant = Color(0xFF53645B),
    error = Color(0xFFA43132),
    onError = Color.White,
    errorContainer = Color(0xFFFBE5E0),
    onErrorContainer = Color(0xFF702324),
    outline = Color(0xFF78867C),
    outlineVariant = Color(0xFFCDD7CD),
    surfaceContainer = Color(0xFFEEF1E8),
    surfaceContainerHigh = Color(0xFFE7ECE2),
    surfaceContainerHighest = Color(0xFFE0E7DC),
    surfaceContainerLow = Color(0xFFF4F5ED),
    surfaceContainerLowest = Color(0xFFFFFDF5),
)

/**
 * Bundles four weight-specific font files into one family. Requests for weights not listed here
 * are left to Compose's font matching among these four.
 */
private val MapkFontFamily = FontFamily(
    Font(R.font.mapk_ui_400, FontWeight.Normal),
    Font(R.font.mapk_ui_500, FontWeight.Medium),
    Font(R.font.mapk_ui_600, FontWeight.SemiBold),
    Font(R.font.mapk_ui_700, FontWeight.Bold),
)

// Applies the brand font family with stylistic set 2 and lining numerals.
private fun TextStyle.brand() = copy(
    fontFamily = MapkFontFamily,
    fontFeatureSettings = "'ss02', 'lnum'",
)

@Composable
fun MapkTheme(content: @Composable () -> Unit) {
    // Starts from the Material 3 default styles so that every field not overridden below keeps its
    // default size and spacing. Each style is then given the brand font through brand().
    val baseline = Typography()
    // titleMedium gets the same 22sp SemiBold values as titleLarge. As a result, section titles
    // drawn with titleMedium match the panel header title drawn with titleLarge.
    val typography = Typography(
        displayLarge = baseline.displayLarge.brand(),
        displayMedium = baseline.displayMedium.brand(),
        displaySmall = baseline.displaySmall.brand(),
        headlineLarge = baseline.headlineLarge.brand(),
        headlineMedium = baseline.headlineMedium.brand().copy(
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 34.sp,
        ),
        headlineSmall = baseline.headlineSmall.brand().copy(
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
        ),
        titleLarge = baseline.titleLarge.brand().copy(
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
        ),
        titleMedium = baseline.titleMedium.brand().copy(
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
        ),
        titleSmall = baseline.titleSmall.brand(),
        bodyLarge = baseline.bodyLarge.brand().copy(lineHeight = 24.sp),
        bodyMedium = baseline.bodyMedium.brand().copy(fontSize = 14.sp, lineHeight = 20.sp),
        bodySmall = baseline.bodySmall.brand().copy(fontSize = 14.sp, lineHeight = 20.sp),
        labelLarge = baseline.labelLarge.brand().copy(fontWeight = FontWeight.SemiBold),
        labelMedium = baseline.labelMedium.brand().copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
        labelSmall = baseline.labelSmall.brand(),
    )

    // extraSmall and small share 12dp corners, and medium and large step up from there.
    // MapkActionRow picks up small (12dp) and Message picks up medium (18dp) from here.
    MaterialTheme(
        colorScheme = MapkColors,
        typography = typography,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(12.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(18.dp),
            large = RoundedCornerShape(24.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        content = content,
    )
}

@Composable
fun MapkLogo(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a size it sets constrains the fixed 166 by 45.175 dp
    // that follow.
    Image(
        painter = painterResource(R.drawable.mapk_logo),
        contentDescription = "Mapk",
        modifier = modifier.width(166.dp).height(45.175.dp),
    )
}

/** Header row with a back button and an optional title. */
@Composable
fun MapkPanelHeader(
    close: () -> Unit,
    enabled: Boolean = true,
    title: String = "",
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 48dp size keeps the tap target at that minimum even though the arrow icon is
        // smaller. The spoken label is attached to the button itself through semantics.
        IconButton(
            onClick = close,
            enabled = enabled,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Назад" },
        ) {
            // The description is null because the enclosing button already carries the label,
            // which avoids announcing it twice.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }
        // An empty or whitespace-only title leaves just the back button in the row. A non-blank
        // title takes the remaining width through weight(1f) and is marked as a heading for
        // accessibility services.
        if (title.isNotBlank()) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
        }
    }
}

/** Spacing and shapes shared by the screens. */
object MapkSpace {
    /** Padding around a full-screen panel's content. */
    val page: Dp = 16.dp
    /**
     * Same 18dp radius as the theme's medium shape, but kept as a standalone value that does not
     * depend on MaterialTheme.
     */
    val card: Shape = RoundedCornerShape(18.dp)
    /** Bottom sheet: only the top corners are rounded. */
    val sheet: Shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    /**
     * A 50 percent radius rounds the ends fully at any height: a 40dp tall element gets 20dp
     * corners.
     */
    val pill: Shape = RoundedCornerShape(percent = 50)
    val field: Shape = RoundedCornerShape(12.dp)
}

@Composable
fun MapkButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Arguments are passed by position, so shape, colours and padding come from the current
    // theme's button defaults.
    Button(onClick, modifier, enabled, content = content)
}

@Composable
fun MapkTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(onClick, modifier, enabled, contentPadding = contentPadding, content = content)
}

@Composable
fun MapkOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(onClick, modifier, enabled, colors = colors, content = content)
}

@Composable
fun MapkTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    FilledTonalButton(onClick, modifier, enabled, contentPadding = contentPadding, content = content)
}

/**
 * Non-clickable overload. A call with only a trailing lambda resolves here, because the other
 * overload requires onClick first.
 */
@Composable
fun MapkCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier, content = content)
}

/** A card that reacts to taps as a whole. */
@Composable
fun MapkCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Passes enabled through, so a disabled card ignores taps and uses the card's disabled
    // styling.
    Card(onClick, modifier, enabled, content = content)
}

@Composable
fun MapkDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties,
    content: @Composable () -> Unit,
) {
    // Properties has no default, so each caller decides dismissal behaviour such as back-press and
    // outside taps.
    Dialog(onDismissRequest, properties, content)
}

/** Buttons and chips side by side, wrapping onto further lines when they do not fit. */
@Composable
fun MapkActions(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // FlowRow's content receiver is a subtype of RowScope, so a RowScope lambda is accepted.
    // Content can therefore use RowScope modifiers but not the FlowRow-specific ones. Spacing is
    // 8dp both between items and between wrapped lines.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun MapkFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    enabled: Boolean = true,
) {
    // Selection is not stored here. The caller must flip selected in response to onClick, or the
    // chip will not change.
    FilterChip(selected, onClick, label, enabled = enabled)
}

@Composable
fun MapkSectionTitle(text: String) {
    // Marked as a heading so screen readers can jump between sections.
    Text(text, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
}

/** A titled group of content. */
@Composable
fun MapkSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 4dp gap separates the title from the first content item and each content item from the
    // next.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        MapkSectionTitle(title)
        content()
    }
}

/** Full-width tappable row: a HomeIcon key and a title; a destructive row is drawn in the error colour. */
@Composable
fun MapkActionRow(
    title: String,
    icon: String,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // The colour is resolved first so that the same base can be faded below when the row is
    // disabled.
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // contentColor here, not a colour on each child, tints whatever inside reads the local content
    // colour, such as the Text. A disabled row uses 38 percent alpha of the chosen colour, whether
    // normal or error.
    Surface(
        onClick,
        Modifier.fillMaxWidth(),
        enabled,
        shape = MaterialTheme.shapes.small,
        contentColor = if (enabled) color else color.copy(alpha = 0.38f),
    ) {
        Row(
            Modifier
                .heightIn(min = 48.dp)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon string is passed unchanged. The title after it takes all the remaining
            // width.
            HomeIcon(icon)
            Text(title, Modifier.weight(1f))
        }
    }
}

/** A status or error text on a tinted surface. */
@Composable
fun Message(text: String) {
    // Text colour is not set, so it comes from the Surface's content colour for
    // secondaryContainer.
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Labelled single choice. Options are value-to-label pairs; the button shows the label of the
 * current value and opens a menu of all labels.
 */
@Composable
fun Choice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    // Remembered without keys: the flag survives recomposition but resets to closed when Choice
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Box {
            MapkOutlinedButton({ open = true }, Modifier.fillMaxWidth(), enabled) {
                // Shows the label of the first pair whose key equals value. For example, with
                // options a to A and b to B, value b shows B. An unmatched value shows an empty
                // label, and with duplicate keys only the first label is ever shown.
                Text(options.firstOrNull { it.first == value }?.second.orEmpty(), Modifier.weight(1f))
                Text("▾")
            }
            // The menu is anchored to the surrounding Box, so it opens at the button. Dismissing
            // it, for example by tapping outside, only closes it and does not call change.
            DropdownMenu(open, { open = false }) {
                // The menu closes before change runs. Choice does not update value itself, so the
                // caller must pass the new key back in for the button label to change.
                for ((key, text) in options) DropdownMenuItem(text = { Text(text) }, onClick = {
                    open = false
                    change(key)
                })
            }
        }
    }
}
