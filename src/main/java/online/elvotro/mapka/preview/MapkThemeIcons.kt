package online.elvotro.mapka.preview

import androidx.compose.runtime.Composable

/**
 * Held as a val in an object, so every use shares one lambda instance.
 */
@Suppress("UnusedReceiverParameter")
internal object MapkThemeIcons {
    // UI-only composable lambdas, held as singletons.
    val homeIconBack: @Composable () -> Unit = {
        HomeIcon("back")
    }
}
