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
        val bytes = PhotoFiles.prepare(
            context,
            Uri.fromFile(temp),
            90
        )
        candidateState.value = bytes
    } finally {
        temp.delete()
        busyState.value = false
    }
}
