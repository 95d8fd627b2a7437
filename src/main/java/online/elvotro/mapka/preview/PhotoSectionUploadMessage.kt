package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState

/**
 * Progress is scaled and truncated: 0.456 is shown as 45%.
 */
fun updateUploadMessage(
    account: AccountViewModel,
    generation: Int,
    progress: Float,
    message: MutableState<String?>
) {
    // Ignore progress that belongs to an earlier access generation.
    if (account.accessGeneration == generation) message.value = "Загрузка: ${(progress * 100).toInt()}%"
}
