/*
 * Shows a full-screen dialog that is either a sign-in or registration form or, once the model
 * reports a verified account with a profile, an account view with sessions, password change and
 * logout actions. Text fields and panel toggles live in local Compose state, and every action is
 * handed to the AccountViewModel. While the model is busy, a progress bar shows and the action
 * buttons are disabled. An effect keyed on the model's verified flag clears the fields of
 * whichever mode is being left, so typed passwords and open panels do not carry over between
 * signing in and signing out.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Reads verified, busy, message, profile, hasSavedAccount, sessions and registrationEnabled from
 * the model on each recomposition; close dismisses the dialog and openAdmin is reachable only from
 * an admin profile.
 */
@Composable
fun AccountScreen(
    model: AccountViewModel,
    close: () -> Unit,
    openAdmin: () -> Unit
) {
    // Email and name use rememberSaveable, so they survive configuration changes and saved-state
    // restoration; the password fields below use plain remember and are therefore never written to
    // saved instance state.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeated by remember { mutableStateOf("") }
    // The three mode toggles are saveable so an open panel or registration mode persists across
    // recreation.
    var registration by rememberSaveable { mutableStateOf(false) }
    var changing by rememberSaveable { mutableStateOf(false) }
    var sessions by rememberSaveable { mutableStateOf(false) }
    // Confirmation flag for "log out everywhere"; held with remember, so the confirm dialog does
    // not reopen after recreation.
    var confirm by remember { mutableStateOf(false) }
    // Runs on first composition and again whenever verified flips. Becoming verified drops the
    // login password and leaves registration mode; losing verification empties the change-password
    // fields and collapses both account panels.
    LaunchedEffect(model.verified) {
        if (model.verified) {
            password = ""
            registration = false
        } else {
            oldPassword = ""
            newPassword = ""
            repeated = ""
            changing = false
            sessions = false
        }
    }
    // Platform width and system-window fitting are turned off so the surface can fill the screen;
    // the column then adds the safe-drawing and keyboard insets itself.
    MapkDialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize()) {
            // Inset and IME padding come before verticalScroll, so the scroll viewport stays clear
            // of the bars and keyboard; the page padding comes after it, so it scrolls with the
            // content.
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(MapkSpace.page),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The title follows verified alone, so a saved but unconfirmed account is still
                // titled as sign-in.
                MapkPanelHeader(close, title = if (model.verified) {
                    "Аккаунт"
                } else {
                    "Войти"
                })
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Any non-null message is shown above whichever of the three branches below is
                // active.
                model.message?.let {
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
                        Text(it, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Profile is read once into a local, so the null check in the branch below and
                // every later use refer to the same value.
                val me = model.profile
                // Branch order matters: a saved account that failed verification gets the retry
                // screen and no login form; a verified account needs a non-null profile too,
                // otherwise the login form is shown even though verified is true.
                if (model.hasSavedAccount && !model.verified) {
                    Text("Не удалось подтвердить сохранённый вход. Карта доступна без авторизации.")
                    MapkButton({ model.refresh(true) }, enabled = !model.busy) { Text("Повторить") }
                    MapkTextButton({ model.logout() }, enabled = !model.busy) { Text("Выйти") }
                } else if (me != null && model.verified) {
                    Text(me.name, style = MaterialTheme.typography.titleLarge)
                    Text(me.email)
                    Text(if (me.admin) {
                        "Администратор · тестовая среда"
                    } else {
                        "Тестовая учётная запись"
                    }, style = MaterialTheme.typography.labelLarge)
                    // The email is used for login even before it is confirmed; this notice only
                    // appears until the profile reports it verified.
                    if (!me.emailVerified) {
                        Text(
                            "Email используется для входа. Его принадлежность пока не подтверждена.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The admin entry point is rendered only for admin profiles, which is the only
                    // route to openAdmin here.
                    if (me.admin) {
                        MapkOutlinedButton(openAdmin) { Text("Панель администрирования") }
                    }
                    MapkOutlinedButton(
                        {
                            // Toggle first, then load only when opening, so each expansion
                            // requests a fresh list and collapsing sends nothing.
                            sessions = !sessions
                            if (sessions) {
                                model.loadSessions()
                            }
                        },
                        enabled = !model.busy
                    ) {
                        Text(
                            if (sessions) {
                                "Скрыть сеансы"
                            } else {
                                "Устройства и сеансы"
                            }
                        )
                    }
                    if (sessions) {
                        // Sessions come straight from the model; the current one gets a label
                        // instead of a revoke button, so this phone can only be ended through the
                        // logout buttons.
                        model.sessions.forEach { session ->
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.secondaryContainer
                            ) {
                                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                                    Text(session.device)
                                    if (session.current) {
                                        Text(
                                            "Этот телефон",
                                            style = MaterialTheme.typography.labelLarge
                                        )
                                    }
                                    // The expiry string is parsed as an ISO-8601 offset date-time
                                    // and shown as day.month.year; remember is keyed on the
                                    // string, so parsing reruns only when it changes. Any parse
                                    // failure yields an empty string, leaving "Действует до " with
                                    // nothing after it.
                                    Text(
                                        "Действует до ${
                                            remember(session.expires) {
                                                try {
                                                    val value =
                                                        OffsetDateTime.parse(session.expires)
                                                    value.format(
                                                        DateTimeFormatter.ofPattern(
                                                            "dd.MM.yyyy"
                                                        )
                                                    )
                                                } catch (e: Throwable) {
                                                    ""
                                                }
                                            }
                                        }",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    if (!session.current) {
                                        MapkTextButton(
                                            { model.revokeSession(session.id) },
                                            enabled = !model.busy
                                        ) { Text("Завершить") }
                                    }
                                }
                            }
                        }
                        // Shown under the list whenever the panel is open, even if the list is
                        // empty.
                        MapkTextButton({ model.revokeOthers() }, enabled = !model.busy) { Text("Завершить другие сеансы") }
                    }
                    // Closing the panel only hides the fields; their text stays in state and
                    // reappears if the panel is reopened, until a save or loss of verification
                    // clears it.
                    MapkOutlinedButton(
                        { changing = !changing },
                        enabled = !model.busy
                    ) {
                        Text(
                            if (changing) {
                                "Отмена смены пароля"
                            } else {
                                "Сменить пароль"
                            }
                        )
                    }
                    if (changing) {
                        // Each password field rejects any edit whose result exceeds 128 characters
                        // outright, so a paste that would overflow leaves the field unchanged
                        // rather than truncated.
                        OutlinedTextField(
                            oldPassword,
                            { if (it.length <= 128) oldPassword = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Текущий пароль") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true
                        )
                        OutlinedTextField(
                            newPassword,
                            { if (it.length <= 128) newPassword = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Новый пароль") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true
                        )
                        OutlinedTextField(
                            repeated,
                            { if (it.length <= 128) repeated = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Повторите пароль") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true
                        )
                        // The fields are emptied and the panel closed right after handing the
                        // passwords to the model, so a failed change has to be typed in full
                        // again.
                        MapkButton({
                            model.changePassword(oldPassword, newPassword)
                            oldPassword = ""
                            newPassword = ""
                            repeated = ""
                            changing = false
                        }, enabled = !model.busy && oldPassword.isNotEmpty() && newPassword.length >= 12 && newPassword == repeated) {
                            Text("Сохранить пароль")
                        }
                    }
                    // Plain logout here; the "everywhere" variant goes through the confirmation
                    // dialog, which calls logout(true).
                    MapkButton({ model.logout() }, enabled = !model.busy) { Text("Выйти") }
                    MapkTextButton({ confirm = true }, enabled = !model.busy) { Text("Выйти везде") }
                } else {
                    // Registration mode counts only while the model allows registration; if
                    // registrationEnabled turns false while the flag is still true, the title,
                    // fields and action all fall back to login.
                    Text(
                        if (registration && model.registrationEnabled) {
                            "Запросить регистрацию"
                        } else {
                            "Войти в тестовую версию"
                        },
                        style = MaterialTheme.typography.titleLarge
                    )
                    if (registration && model.registrationEnabled) {
                        // Name is capped at 80 characters, email at 254 and passwords at 128, with
                        // over-limit edits rejected whole.
                        OutlinedTextField(
                            name,
                            { if (it.length <= 80) name = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("Имя") },
                            enabled = !model.busy,
                            singleLine = true
                        )
                    }
                    OutlinedTextField(
                        value = email,
                        onValueChange = { if (it.length <= 254) email = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        enabled = !model.busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true
                    )
                    // The password field is hidden during registration because register receives
                    // only email and name.
                    if (!(registration && model.registrationEnabled)) {
                        OutlinedTextField(
                            password,
                            {
                                if (it.length <= 128) {
                                    password = it
                                }
                            },
                            Modifier.fillMaxWidth(),
                            label = { Text("Пароль") },
                            enabled = !model.busy,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true
                        )
                    }
                    MapkButton(
                        {
                            // The same condition picks the action, the title, the visible fields
                            // and the button label, so they always agree.
                            if (registration && model.registrationEnabled) {
                                model.register(email, name)
                            } else {
                                model.login(email, password)
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !model.busy && email.isNotBlank() && (if (registration && model.registrationEnabled) {
                            name.isNotBlank()
                        } else {
                            password.isNotEmpty()
                        })
                    ) {
                        Text(
                            if (registration && model.registrationEnabled) {
                                "Получить письмо подтверждения"
                            } else {
                                "Войти"
                            }
                        )
                    }
                    // The mode switch exists only when registration is allowed; switching clears
                    // the password but keeps the email and name.
                    if (model.registrationEnabled) {
                        MapkTextButton({
                            registration = !registration
                            password = ""
                        }, enabled = !model.busy) {
                            Text(
                                if (registration) {
                                    "Уже есть аккаунт"
                                } else {
                                    "Зарегистрироваться"
                                }
                            )
                        }
                    }
                    // Static guidance shown under the login or registration form.
                    Text(
                        "Для тестового доступа администратор выдаёт одноразовую ссылку. Откройте её в браузере, задайте пароль и затем войдите здесь.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        "Забыли пароль? Попросите администратора выдать новую ссылку. Прежний пароль и сеансы перестанут действовать.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Extra space at the bottom of the scrolled column so the last text does not sit
                // against the edge.
                Spacer(Modifier.height(16.dp))
            }
        }
        // Tapping outside or choosing "Нет" only resets the flag; "Да" resets it first and then
        // asks the model to log out of all sessions.
        if (confirm) AlertDialog(
            { confirm = false },
            {
                MapkTextButton({
                    confirm = false
                    model.logout(true)
                }) { Text("Да") }
            },
            dismissButton = { MapkTextButton({ confirm = false }) { Text("Нет") } },
            title = { Text("Выйти везде?") },
            text = { Text("Все сеансы будут завершены.") })
    }
}
