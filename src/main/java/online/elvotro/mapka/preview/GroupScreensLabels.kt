/*
 * Holds fixed Russian UI captions as ready-made composable lambdas, so screens can pass them
 * straight into slot parameters instead of building Text calls inline. Each value is created once
 * when the object initializes and emits a single Text when invoked. Captions typed with a RowScope
 * receiver fit content slots typed RowScope.() -> Unit, such as Material3 Button content. The
 * plain () -> Unit ones fit slots such as a text field label.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object, it gives every caller the same lambda instances rather than new ones on each call,
 * and internal visibility keeps them inside this module.
 */
internal object GroupScreensLabels {
    /**
     * The body never uses its RowScope receiver. The receiver exists only so the type matches a
     * button content slot, which also means this value cannot be passed where a plain () -> Unit
     * is expected.
     */
    internal val loginButtonLabel: @Composable() RowScope.() -> Unit = @Composable { Text("Войти") }
    /**
     * Having no receiver, this caption fits label-style slots but not a RowScope content slot
     * unless it is wrapped.
     */
    internal val myLabel: @Composable() () -> Unit = @Composable { Text("Мои") }
    internal val catalogLabel: @Composable() () -> Unit = @Composable { Text("Каталог") }
    internal val createGroupButton: @Composable() RowScope.() -> Unit = @Composable { Text("Создать группу") }
    internal val groupIdLabel: @Composable() () -> Unit = @Composable { Text("Идентификатор группы") }
    internal val openByIdButton: @Composable() RowScope.() -> Unit = @Composable { Text("Открыть по идентификатору") }
    internal val loadMoreButton: @Composable() RowScope.() -> Unit = @Composable { Text("Загрузить ещё") }
    internal val refreshButton: @Composable() RowScope.() -> Unit = @Composable { Text("Обновить") }
    internal val nameLabel: @Composable() () -> Unit = @Composable { Text("Название") }
    internal val descriptionLabel: @Composable() () -> Unit = @Composable { Text("Описание") }
    /**
     * It spans several lines only because of its length and renders just like the one-line
     * entries.
     */
    internal val copyGroupIdButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Скопировать идентификатор группы")
    }
    internal val updateGroupButton: @Composable() RowScope.() -> Unit = @Composable { Text("Обновить группу") }
    internal val groupObjectsButton: @Composable() RowScope.() -> Unit = @Composable { Text("Объекты группы") }
    internal val acceptInviteButton: @Composable() RowScope.() -> Unit = @Composable { Text("Принять приглашение") }
    internal val declineInviteButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Отклонить приглашение")
    }
    internal val cancelRequestButton: @Composable() RowScope.() -> Unit = @Composable { Text("Отменить заявку") }
    internal val inviteEmailLabel: @Composable() () -> Unit = @Composable { Text("Email для приглашения") }
    internal val inviteButton: @Composable() RowScope.() -> Unit = @Composable { Text("Пригласить") }
    internal val transferOwnershipButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Передать владение")
    }
    internal val excludeButton: @Composable() RowScope.() -> Unit = @Composable { Text("Исключить") }
    internal val excludeAndBanButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Исключить и запретить вступление")
    }
    internal val approveRequestButton: @Composable() RowScope.() -> Unit = @Composable { Text("Одобрить заявку") }
    internal val rejectRequestButton: @Composable() RowScope.() -> Unit = @Composable { Text("Отклонить заявку") }
    internal val revokeInviteButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Отозвать приглашение")
    }
    internal val removeJoinLimitButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Снять ограничение вступления")
    }
    internal val confirmButton: @Composable() RowScope.() -> Unit = @Composable { Text("Подтвердить") }
    internal val cancelButton: @Composable() RowScope.() -> Unit = @Composable { Text("Отмена") }
    /**
     * Unlike the confirm and cancel buttons beside it, this caption has no receiver, so it fits
     * label-style slots rather than button content.
     */
    internal val confirmActionLabel: @Composable() () -> Unit = @Composable {
        Text("Подтвердить действие?")
    }
    internal val newDefinitionNameLabel: @Composable() () -> Unit = @Composable {
        Text("Название нового определения")
    }
    internal val addDefinitionButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Добавить определение")
    }
    /**
     * It shows the same text as nameLabel but is a separate value, so editing one caption leaves
     * the other unchanged.
     */
    internal val nameFieldLabel: @Composable() () -> Unit = @Composable { Text("Название") }
    internal val renameButton: @Composable() RowScope.() -> Unit = @Composable { Text("Переименовать") }
    internal val valueLabel: @Composable() () -> Unit = @Composable { Text("Значение") }
    internal val assignButton: @Composable() RowScope.() -> Unit = @Composable { Text("Назначить") }
    /**
     * To add a caption, follow the same pattern and choose the receiver type by the slot it will
     * fill.
     */
    internal val unassignButton: @Composable() RowScope.() -> Unit = @Composable {
        Text("Отозвать назначение")
    }
}
