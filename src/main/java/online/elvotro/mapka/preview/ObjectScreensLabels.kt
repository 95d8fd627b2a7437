/*
 * Holds constant Compose label lambdas for the object screens, each a single Text call with a
 * fixed string. Reading a field only returns the stored lambda; the text is drawn when a caller
 * invokes it inside composition. Labels without a receiver fit plain composable slots, while the
 * RowScope ones fit Material3 button content slots.
 */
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
    /**
     * Has no receiver, so it matches slots typed as a plain composable lambda; giving it a
     * RowScope receiver would stop it fitting those slots.
     */
    internal val onScreen: @Composable () -> Unit = { Text(text = "На экране") }

    internal val wholeList: @Composable () -> Unit = { Text(text = "Весь список") }

    internal val routes: @Composable () -> Unit = { Text(text = "Маршруты") }

    /**
     * Text never uses the RowScope receiver; the receiver is there only so the type matches button
     * content slots.
     */
    internal val resetFilters: @Composable RowScope.() -> Unit = { Text(text = "Сбросить фильтры") }

    internal val loadMore: @Composable RowScope.() -> Unit = { Text(text = "Загрузить ещё") }

    internal val refreshList: @Composable RowScope.() -> Unit = { Text(text = "Обновить список") }

    internal val openEventInCalendar: @Composable RowScope.() -> Unit = { Text(text = "Открыть событие в календаре") }

    internal val openRoute: @Composable RowScope.() -> Unit = { Text(text = "Открыть маршрут") }

    internal val routeHere: @Composable RowScope.() -> Unit = { Text(text = "Маршрут сюда") }

    internal val addAsStop: @Composable RowScope.() -> Unit = { Text(text = "Добавить остановкой") }

    internal val showOnMap: @Composable RowScope.() -> Unit = { Text(text = "Показать на карте") }

    internal val relatedEvents: @Composable RowScope.() -> Unit = { Text(text = "События этого места или маршрута") }

    internal val refreshCard: @Composable RowScope.() -> Unit = { Text(text = "Обновить карточку") }

    internal val signIn: @Composable RowScope.() -> Unit = { Text(text = "Войти в аккаунт") }

    internal val delete: @Composable RowScope.() -> Unit = { Text(text = "Удалить") }

    /**
     * Shows the same text as cancelReload, yet each is its own field, so editing one leaves the
     * other unchanged.
     */
    internal val cancelDelete: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    /**
     * Has no receiver, unlike the delete and cancelDelete labels before it, so it suits a plain
     * slot rather than button content.
     */
    internal val deleteObjectQuestion: @Composable () -> Unit = { Text(text = "Удалить объект?") }

    internal val deleteObjectWarning: @Composable () -> Unit = { Text(text = "Будет удалён сам объект, его ссылки во всех коллекциях и доступ к нему у всех получателей. Вернуть его через приложение нельзя.") }

    internal val refreshCategories: @Composable RowScope.() -> Unit = { Text(text = "Обновить категории") }

    /**
     * Only displays the expected date layout; nothing here checks entered text against it.
     */
    internal val dateHint: @Composable () -> Unit = { Text(text = "ГГГГ-ММ-ДД") }

    internal val loadCurrentVersion: @Composable RowScope.() -> Unit = { Text(text = "Загрузить актуальную версию") }

    internal val reload: @Composable RowScope.() -> Unit = { Text(text = "Загрузить") }

    internal val cancelReload: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val reloadQuestion: @Composable () -> Unit = { Text(text = "Загрузить заново?") }

    internal val reloadWarning: @Composable () -> Unit = { Text(text = "Несохранённые изменения формы будут сброшены.") }
}
