/*
 * Holds the fixed Russian texts for the collection screens as composable lambdas, so callers pass
 * a ready value instead of writing an inline lambda. Each val is created once, when the object is
 * first used, and every later read returns that same lambda instance. Two shapes are used: plain
 * no-argument lambdas for label, title and body slots, and RowScope receiver lambdas for button
 * content.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared static composable lambdas used by the collection screens.
internal object CollectionScreensLabels {
    /**
     * The plain no-argument type fits slots such as a text field label or a dialog title and body,
     * which take no receiver.
     */
    internal val availableLabel: @Composable () -> Unit = {
        Text("Доступные")
    }
    internal val mineLabel: @Composable () -> Unit = {
        Text("Мои")
    }
    internal val editableLabel: @Composable () -> Unit = {
        Text("Можно менять")
    }
    internal val collectionIdLabel: @Composable () -> Unit = {
        Text("Идентификатор коллекции")
    }
    /**
     * The RowScope receiver matches the content slot of a Material3 button. The body only emits
     * Text and never uses the receiver.
     */
    internal val openByIdButton: @Composable RowScope.() -> Unit = {
        Text("Открыть по идентификатору")
    }
    internal val createCollectionButton: @Composable RowScope.() -> Unit = {
        Text("Создать коллекцию")
    }
    internal val signInToCreateButton: @Composable RowScope.() -> Unit = {
        Text("Войти для создания коллекций")
    }
    internal val openCollectionButton: @Composable RowScope.() -> Unit = {
        Text("Открыть коллекцию")
    }
    internal val loadMoreButton: @Composable RowScope.() -> Unit = {
        Text("Загрузить ещё")
    }
    internal val refreshListButton: @Composable RowScope.() -> Unit = {
        Text("Обновить список")
    }
    internal val nameLabel: @Composable () -> Unit = {
        Text("Название")
    }
    internal val descriptionLabel: @Composable () -> Unit = {
        Text("Описание")
    }
    internal val resetDraftButton: @Composable RowScope.() -> Unit = {
        Text("Сбросить черновик и обновить")
    }
    internal val copyIdButton: @Composable RowScope.() -> Unit = {
        Text("Скопировать идентификатор")
    }
    internal val showOnMapButton: @Composable RowScope.() -> Unit = {
        Text("Показать состав на карте")
    }
    internal val collectionRouteButton: @Composable RowScope.() -> Unit = {
        Text("Маршрут по коллекции")
    }
    internal val openObjectButton: @Composable RowScope.() -> Unit = {
        Text("Открыть объект")
    }
    internal val excludeFromCollectionButton: @Composable RowScope.() -> Unit = {
        Text("Исключить из этой коллекции")
    }
    /**
     * This is a separate lambda from loadMoreButton, so the objects list can show its own wording.
     */
    internal val loadMoreObjectsButton: @Composable RowScope.() -> Unit = {
        Text("Загрузить ещё объекты")
    }
    internal val refreshCollectionButton: @Composable RowScope.() -> Unit = {
        Text("Обновить коллекцию")
    }
    internal val editNameAndDescriptionButton: @Composable RowScope.() -> Unit = {
        Text("Изменить название и описание")
    }
    internal val accessSettingsButton: @Composable RowScope.() -> Unit = {
        Text("Настроить доступ к коллекции")
    }
    /**
     * The colour is read from MaterialTheme when the lambda composes, so it follows the current
     * theme's error colour. It is the only label in this object with its own colour.
     */
    internal val deleteCollectionButton: @Composable RowScope.() -> Unit = {
        Text("Удалить коллекцию", color = MaterialTheme.colorScheme.error)
    }
    /**
     * This confirm button, the cancel button below and excludeLinkTitle make up the texts for the
     * dialog that excludes a link.
     */
    internal val excludeConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Исключить")
    }
    /**
     * It has the same text as deleteCancelButton but is a separate instance.
     */
    internal val excludeCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val excludeLinkTitle: @Composable () -> Unit = {
        Text("Исключить ссылку?")
    }
    /**
     * It repeats the text of deleteCollectionButton but keeps the default colour.
     */
    internal val deleteConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Удалить коллекцию")
    }
    internal val deleteCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val deleteCollectionTitle: @Composable () -> Unit = {
        Text("Удалить коллекцию?")
    }
    /**
     * States that the collection and its links are deleted, that standalone objects and other
     * collections stay, and that the app cannot restore it.
     */
    internal val deleteCollectionWarning: @Composable () -> Unit = {
        Text("Будут удалены эта подборка и её ссылки. Самостоятельные объекты и другие коллекции сохранятся. Восстановить подборку через приложение нельзя.")
    }
}
