/*
 * Holds fixed Russian-language labels for an account screen as composable lambdas, so callers can
 * pass them straight into slot parameters instead of building Text calls inline. Each value is
 * created once, when the object is first accessed, and reused on every recomposition.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AccountScreenLabels {

    /**
     * Plain () -> Unit lambdas fit label and title slots, such as a text field's label.
     */
    val nameLabel: @Composable () -> Unit = { Text("Имя") }
    val emailLabel: @Composable () -> Unit = { Text("Email") }
    val passwordLabel: @Composable () -> Unit = { Text("Пароль") }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * as button content; they ignore the scope itself.
     */
    val checkLoginButton: @Composable RowScope.() -> Unit = { Text("Проверить вход") }
    val deleteSavedLoginButton: @Composable RowScope.() -> Unit = { Text("Удалить сохранённый вход") }
    val openAdminPanelButton: @Composable RowScope.() -> Unit = { Text("Открыть панель администратора") }
    val endSessionButton: @Composable RowScope.() -> Unit = { Text("Завершить сеанс") }
    val endOtherSessionsButton: @Composable RowScope.() -> Unit = { Text("Завершить другие сеансы") }
    val currentPasswordLabel: @Composable () -> Unit = { Text("Текущий пароль") }
    /**
     * The twelve-character minimum appears only in this text; nothing here enforces it.
     */
    val newPasswordLabel: @Composable () -> Unit = { Text("Новый пароль · от 12 символов") }
    val repeatNewPasswordLabel: @Composable () -> Unit = { Text("Повторите новый пароль") }
    val saveNewPasswordButton: @Composable RowScope.() -> Unit = { Text("Сохранить новый пароль") }
    val logoutThisPhoneButton: @Composable RowScope.() -> Unit = { Text("Выйти на этом телефоне") }
    val logoutAllDevicesButton: @Composable RowScope.() -> Unit = { Text("Выйти на всех устройствах") }
    val finishButton: @Composable RowScope.() -> Unit = { Text("Завершить") }
    val cancelButton: @Composable RowScope.() -> Unit = { Text("Отмена") }
    /**
     * Title text for a confirmation prompt about ending all sessions.
     */
    val endAllSessionsTitle: @Composable () -> Unit = { Text("Завершить все сеансы?") }
    val reloginNotice: @Composable () -> Unit =
        { Text("Потребуется снова войти на телефонах и в панели администратора.") }

}
