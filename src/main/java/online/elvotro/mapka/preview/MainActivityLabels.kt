package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is held in a val and captures nothing, so every caller gets the same instance and
 * recomposition sees an unchanged parameter. Keep new entries free of captured state.
 */
object MainActivityLabels {
    /**
     * Lambdas with a RowScope receiver fit slots whose content is laid out in a Row, such as
     * button content. The receiver type must match the slot, so moving text between slot kinds
     * means changing the type.
     */
    internal val `routeMenuLabel_main`: @Composable RowScope.() -> Unit = { Text("Маршрут ▾") }

    internal val `buildRouteLabel_main`: @Composable () -> Unit = { Text("Построить маршрут") }

    internal val `byTimeLabel_main`: @Composable () -> Unit = { Text("По времени в пути") }

    /**
     * The style is read from MaterialTheme where the lambda runs, so it follows the theme of the
     * caller.
     */
    internal val `plusLabel_main`: @Composable () -> Unit = { Text("+", style = MaterialTheme.typography.headlineSmall) }

    /**
     * This is the Unicode minus sign, not a hyphen, so it matches the width of the plus.
     */
    internal val `minusLabel_main`: @Composable () -> Unit = { Text("−", style = MaterialTheme.typography.headlineSmall) }

    internal val `boltIcon_main`: @Composable () -> Unit = { HomeIcon("bolt") }

    internal val `locationControlsLabel_main`: @Composable RowScope.() -> Unit = { Text("Управление геолокацией") }

    internal val `hideLabel_main`: @Composable RowScope.() -> Unit = { Text("Скрыть") }

    internal val `exitCollectionLabel_main`: @Composable RowScope.() -> Unit = { Text("Выйти из коллекции") }

    internal val `objectsNotLoadedText_main`: @Composable () -> Unit = { Text("Объекты не загружены. Откройте список и повторите.", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall) }

    internal val `listLabel_main`: @Composable RowScope.() -> Unit = { Text("Список") }

    internal val `createLabel_main`: @Composable RowScope.() -> Unit = { Text("Создать") }

    internal val `mapObjectLabel_main`: @Composable () -> Unit = { Text("Объект на карте") }

    internal val `eventLabel_main`: @Composable () -> Unit = { Text("Событие") }

    internal val `osmCopyrightLabel_main`: @Composable RowScope.() -> Unit = { Text("© OpenStreetMap", style = MaterialTheme.typography.bodySmall) }

    internal val `openMapTilesLabel_main`: @Composable RowScope.() -> Unit = { Text("© OpenMapTiles", style = MaterialTheme.typography.bodySmall) }

    internal val `aboutMapLabel_main`: @Composable RowScope.() -> Unit = { Text("О карте", style = MaterialTheme.typography.bodySmall) }

    internal val `repeatLabel_main`: @Composable RowScope.() -> Unit = { Text("Повторить") }

    internal val `allowLabel_main`: @Composable RowScope.() -> Unit = { Text("Разрешить") }

    internal val `cancelLabel_main`: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val `showMyLocationLabel_main`: @Composable () -> Unit = { Text("Показать моё место?") }

    internal val `locationInfoText_main`: @Composable () -> Unit = { Text("Позиция будет показана на карте, пока приложение открыто. Передача другим людям и запись пути не включаются. Выключить режим можно в Профиль → Геолокация → Настройки.") }

    internal val `closeSheetLabel_main`: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val `goToMapLabel_main`: @Composable () -> Unit = { Text("Перейти на карте") }

    internal val `wholeRegionLabel_main`: @Composable RowScope.() -> Unit = { Text("Весь регион") }

    /**
     * The several "Закрыть" labels are separate instances, so editing one leaves the other dialogs
     * unchanged.
     */
    internal val `closeReportsLabel_main`: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val `mapkLogo_main`: @Composable () -> Unit = { MapkLogo() }

    internal val `componentLicensesLabel_main`: @Composable RowScope.() -> Unit = { Text("Лицензии компонентов") }

    internal val `mapSiteLabel_main`: @Composable RowScope.() -> Unit = { Text("Сайт карты") }

    internal val `crashReportLabel_main`: @Composable RowScope.() -> Unit = { Text("Отчёт о сбое") }

    internal val `copyLabel_main`: @Composable RowScope.() -> Unit = { Text("Скопировать") }

    internal val `closeCopyLabel_main`: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val `crashReportDialogLabel_main`: @Composable () -> Unit = { Text("Отчёт о сбое") }

    internal val `deleteReportsLabel_main`: @Composable RowScope.() -> Unit = { Text("Удалить отчёты") }

    internal val `closeLicensesLabel_main`: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    internal val `licensesAndLinksLabel_main`: @Composable () -> Unit = { Text("Лицензии и ссылки") }
}
