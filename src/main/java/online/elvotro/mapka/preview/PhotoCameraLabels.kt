/*
 * Holds fixed camera-control labels as composable lambdas. switchCameraLabel takes a RowScope
 * receiver to fit button content, while flashLabel takes no receiver.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PhotoCameraLabels {
    internal val switchCameraLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Другая камера")
    }

    internal val flashLabel: @Composable () -> Unit = @Composable {
        Text("Вспышка")
    }
}
