package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a fixed composable lambda that captures nothing, so one shared instance serves
 * every call site and every recomposition. Capturing state here would break that sharing.
 *
 * The labels of ObjectScreens.kt, which uses them from here: the Compose compiler gives that file's
 * own singletons this object's former JVM name, ComposableSingletons$ObjectScreensKt.
 */
object ObjectScreensLabels {
    internal val `lambda$-327434359`: @Composable () -> Unit = { Text(text = "На экране") }

    internal val `lambda$1360604864`: @Composable () -> Unit = { Text(text = "Весь список") }

    internal val `lambda$90988673`: @Composable () -> Unit = { Text(text = "Маршруты") }

    /**
     * Lambdas with a RowScope receiver fit row-content slots. The plain () -> Unit ones fit slots
     * that take no receiver, such as titles and body text.
     */
    internal val `lambda$-2057461378`: @Composable RowScope.() -> Unit = { Text(text = "Сбросить фильтры") }

    internal val `lambda$-505285205`: @Composable RowScope.() -> Unit = { Text(text = "Загрузить ещё") }

    internal val `lambda$1450394083`: @Composable RowScope.() -> Unit = { Text(text = "Обновить список") }

    internal val `lambda$2060956548`: @Composable RowScope.() -> Unit = { Text(text = "Открыть событие в календаре") }

    internal val `lambda$-1489172110`: @Composable RowScope.() -> Unit = { Text(text = "Открыть маршрут") }

    internal val `lambda$-705898135`: @Composable RowScope.() -> Unit = { Text(text = "Маршрут сюда") }

    internal val `lambda$-967925399`: @Composable RowScope.() -> Unit = { Text(text = "Добавить остановкой") }

    internal val `lambda$498179808`: @Composable RowScope.() -> Unit = { Text(text = "Показать на карте") }

    internal val `lambda$1111552716`: @Composable RowScope.() -> Unit = { Text(text = "События этого места или маршрута") }

    internal val `lambda$-967333389`: @Composable RowScope.() -> Unit = { Text(text = "Обновить карточку") }

    internal val `lambda$-1400733737`: @Composable RowScope.() -> Unit = { Text(text = "Войти в аккаунт") }

    internal val `lambda$2085679120`: @Composable RowScope.() -> Unit = { Text(text = "Удалить") }

    internal val `lambda$-1347454574`: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val `lambda$1930299564`: @Composable () -> Unit = { Text(text = "Удалить объект?") }

    /**
     * This text promises that deletion cannot be undone and reaches every collection and
     * recipient. Keep it in line with what the delete action removes.
     */
    internal val `lambda$-1933750931`: @Composable () -> Unit = { Text(text = "Будет удалён сам объект, его ссылки во всех коллекциях и доступ к нему у всех получателей. Вернуть его через приложение нельзя.") }

    internal val `lambda$224383515`: @Composable RowScope.() -> Unit = { Text(text = "Обновить категории") }

    /**
     * The hint shows year-month-day order, so the date entered should follow the same order.
     */
    internal val `lambda$-764501058`: @Composable () -> Unit = { Text(text = "ГГГГ-ММ-ДД") }

    internal val `lambda$-1892422465`: @Composable RowScope.() -> Unit = { Text(text = "Загрузить актуальную версию") }

    internal val `lambda$1655670658`: @Composable RowScope.() -> Unit = { Text(text = "Загрузить") }

    internal val `lambda$1115241152`: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val `lambda$1133121894`: @Composable () -> Unit = { Text(text = "Загрузить заново?") }

    /**
     * Pairs with the title above: reloading discards unsaved form edits.
     */
    internal val `lambda$-1284576507`: @Composable () -> Unit = { Text(text = "Несохранённые изменения формы будут сброшены.") }
}
