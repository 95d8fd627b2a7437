/*
 * Gathers the fixed Russian-language labels, plus an icon and a logo, used as slot content in a
 * Compose UI into one object of composable lambdas. Each value is created once when the object is
 * initialized, so callers pass the same lambda instance on every recomposition instead of building
 * a new one inline. Values with a RowScope receiver fit slots typed RowScope.() -> Unit, such as
 * Material 3 button content, while the others fit receiverless slots such as titles or menu item
 * text. Nothing here holds state; each lambda only emits its content.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MainActivityLabels {
    /**
     * The trailing ▾ is part of the string, so the menu's open marker is drawn as text rather than
     * as a separate icon.
     */
    internal val routeMenuLabel: @Composable RowScope.() -> Unit = { Text("Маршрут ▾") }

    internal val buildRouteLabel: @Composable () -> Unit = { Text("Построить маршрут") }

    internal val byTimeLabel: @Composable () -> Unit = { Text("По времени в пути") }

    /**
     * Both sign labels read headlineSmall from the current MaterialTheme during composition, so
     * they follow whatever theme encloses the place they are shown.
     */
    internal val plusLabel: @Composable () -> Unit = { Text("+", style = MaterialTheme.typography.headlineSmall) }

    /**
     * This is the minus sign character, not an ASCII hyphen, and replacing it changes the glyph
     * that appears.
     */
    internal val minusLabel: @Composable () -> Unit = { Text("−", style = MaterialTheme.typography.headlineSmall) }

    internal val boltIcon: @Composable () -> Unit = { HomeIcon("bolt") }

    internal val locationControlsLabel: @Composable RowScope.() -> Unit = { Text("Управление геолокацией") }

    internal val hideLabel: @Composable RowScope.() -> Unit = { Text("Скрыть") }

    internal val exitCollectionLabel: @Composable RowScope.() -> Unit = { Text("Выйти из коллекции") }

    /**
     * Unlike the other texts, this one applies its own 8.dp padding and bodySmall style, so
     * callers should not expect it to sit flush against its neighbours.
     */
    internal val objectsNotLoadedText: @Composable () -> Unit = { Text("Объекты не загружены. Откройте список и повторите.", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall) }

    internal val listLabel: @Composable RowScope.() -> Unit = { Text("Список") }

    internal val createLabel: @Composable RowScope.() -> Unit = { Text("Создать") }

    internal val mapObjectLabel: @Composable () -> Unit = { Text("Объект на карте") }

    internal val eventLabel: @Composable () -> Unit = { Text("Событие") }

    /**
     * The attribution and about-map labels use bodySmall so they read as secondary text.
     */
    internal val osmCopyrightLabel: @Composable RowScope.() -> Unit = { Text("© OpenStreetMap", style = MaterialTheme.typography.bodySmall) }

    internal val openMapTilesLabel: @Composable RowScope.() -> Unit = { Text("© OpenMapTiles", style = MaterialTheme.typography.bodySmall) }

    internal val aboutMapLabel: @Composable RowScope.() -> Unit = { Text("О карте", style = MaterialTheme.typography.bodySmall) }

    internal val repeatLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }

    internal val allowLabel: @Composable RowScope.() -> Unit = { Text("Разрешить") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val showMyLocationLabel: @Composable () -> Unit = { Text("Показать моё место?") }

    internal val locationInfoText: @Composable () -> Unit = { Text("Позиция будет показана на карте, пока приложение открыто. Передача другим людям и запись пути не включаются. Выключить режим можно в Профиль → Геолокация → Настройки.") }

    /**
     * Each close action has its own val even though the text matches, so one can be reworded
     * without changing the others.
     */
    internal val closeSheetLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val goToMapLabel: @Composable () -> Unit = { Text("Перейти на карте") }

    internal val wholeRegionLabel: @Composable RowScope.() -> Unit = { Text("Весь регион") }

    internal val closeReportsLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val mapkLogo: @Composable () -> Unit = { MapkLogo() }

    internal val componentLicensesLabel: @Composable RowScope.() -> Unit = { Text("Лицензии компонентов") }

    internal val mapSiteLabel: @Composable RowScope.() -> Unit = { Text("Сайт карты") }

    internal val crashReportLabel: @Composable RowScope.() -> Unit = { Text("Отчёт о сбое") }

    internal val copyLabel: @Composable RowScope.() -> Unit = { Text("Скопировать") }

    internal val closeCopyLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val crashReportDialogLabel: @Composable () -> Unit = { Text("Отчёт о сбое") }

    internal val deleteReportsLabel: @Composable RowScope.() -> Unit = { Text("Удалить отчёты") }

    internal val closeLicensesLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val licensesAndLinksLabel: @Composable () -> Unit = { Text("Лицензии и ссылки") }
}
