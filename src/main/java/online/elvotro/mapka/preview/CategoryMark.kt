/*
 * Shows a category marker bitmap in Compose at the same 36 by 44 dp size the map markers use.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun CategoryMark(icon: String?, mine: Boolean, description: String? = null) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Density is a remember key so a density change fetches a bitmap rendered for the new density.
    val bitmap = remember(icon, mine, density) { CategoryIcons.bitmap(context, icon, mine).asImageBitmap() }
    Image(bitmap = bitmap, contentDescription = description, modifier = Modifier.size(36.dp, 44.dp))
}
