/*
 * Holds fixed Russian label text for navigation-screen controls. Each label is stored once as a
 * composable lambda with a RowScope receiver, so it can be passed straight to a Material 3
 * button's content slot.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NavigationScreenLabels {
    /**
     * The RowScope receiver goes unused: each lambda only emits one Text, with its text hard-coded
     * here rather than read from string resources.
     */
    internal val disableGuidanceLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Выключить сопровождение и дополнительные режимы")
    }

    internal val allowNotificationsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Разрешить уведомления Android")
    }

    internal val setUpPhoneVoiceLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Настроить голос на телефоне")
    }

    internal val allowLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Разрешить")
    }

    internal val notNowLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Не сейчас")
    }

    /**
     * Being vals, these lambdas are created once, so every read returns the same object.
     */
    internal val pauseLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Пауза")
    }

    internal val finishLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Завершить")
    }

    internal val retryLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Повторить")
    }

    internal val settingsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Настройки")
    }
}
