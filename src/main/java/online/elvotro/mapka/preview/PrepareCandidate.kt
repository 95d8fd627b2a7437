/*
 * Turns a temporary photo file into prepared bytes through PhotoFiles.prepare and stores them as
 * the candidate.
 */
package online.elvotro.mapka.preview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun prepareCandidate(
    context: Context,
    temp: File,
    candidateState: MutableState<ByteArray?>,
    busyState: MutableState<Boolean>
) {
    try {
        candidateState.value = PhotoFiles.prepare(
            context,
            Uri.fromFile(temp),
            90
        )
    } finally {
        // Runs even if prepare throws, so the temp file goes and busy always resets.
        temp.delete()
        busyState.value = false
    }
}
