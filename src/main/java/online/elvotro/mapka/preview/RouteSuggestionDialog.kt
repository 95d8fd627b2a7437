package online.elvotro.mapka.preview

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver lets these fill a Material3 button's content slot.
 */
internal val applySuggestion: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Применить предложение")
}

internal val keepOrder: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Оставить мой порядок")
}
