/*
 * Provides fixed Compose content lambdas that render label text for a location map field: button
 * captions, a notice about a previous place outside the map area, and map data credits. Each val
 * is built once, when the object is first used, so every caller gets the same lambda instance.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambdas never use their RowScope receivers, which is why the warning is suppressed; the
 * receiver only makes their type match Material3 button content slots.
 */
@Suppress("UnusedReceiverParameter")
internal object LocationMapFieldLabels {
    // UI-only composable lambdas, held as singletons.
    val buttonSelect: @Composable RowScope.() -> Unit = {
        Text("Выбрать это место")
    }

    val outlinedButtonRefinePlace: @Composable RowScope.() -> Unit = {
        Text("Уточнить место на карте")
    }

    /**
     * Without a RowScope receiver, this notice can sit in any layout, and it brings its own 8dp
     * padding and small body style.
     */
    val previousPlaceText: @Composable () -> Unit = {
        Text(
            text = "Прежнее место вне области карты. Выберите новое и подтвердите.",
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }

    val textButtonCancel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val textButtonReload: @Composable RowScope.() -> Unit = {
        Text("Повторить загрузку")
    }

    val textButtonRetry: @Composable RowScope.() -> Unit = {
        Text("Повторить загрузку")
    }

    val textButtonOsmCredit: @Composable RowScope.() -> Unit = {
        Text(
            text = "© OpenStreetMap",
            style = MaterialTheme.typography.bodySmall
        )
    }

    val textButtonTilesCredit: @Composable RowScope.() -> Unit = {
        Text(
            text = "© OpenMapTiles",
            style = MaterialTheme.typography.bodySmall
        )
    }

    val tonalButtonMinus: @Composable RowScope.() -> Unit = {
        Text("−")
    }

    val tonalButtonPlus: @Composable RowScope.() -> Unit = {
        Text("+")
    }
}
