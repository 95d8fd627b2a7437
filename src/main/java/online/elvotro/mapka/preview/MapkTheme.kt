package online.elvotro.mapka.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only a light scheme exists, so MapkTheme ignores the system dark setting. Roles not listed keep
 * the lightColorScheme defaults.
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
 * The styles below request only the Normal, Medium, SemiBold and Bold weights, and each has its
 * own font file.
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
    val baseline = Typography()
    // headlineSmall, titleLarge and titleMedium all come out as 22sp/28sp SemiBold, and bodySmall
    // matches bodyMedium at 14sp/20sp. Styles without a copy keep the Material default size and
    // line height.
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

    // extraSmall and small share the same 12dp corners.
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
    // Sizes set in the caller's modifier come first and take precedence over 166 x 45.175dp. That
    // size keeps a width-to-height ratio of about 3.675.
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
    // The 56dp minimum keeps the header the same height whether or not a title is shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(
            onClick = close,
            enabled = enabled,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Назад" },
        ) {
            // The button's semantics already carry the "Назад" label, so the icon stays unlabelled
            // and screen readers read that label once.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }
        // A blank or whitespace-only title, including the empty default, adds no Text and no
        // heading node, so the row holds only the back button.
        if (title.isNotBlank()) {
            // weight(1f) gives the title whatever width is left after the 48dp button and the 8dp
            // gap.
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
