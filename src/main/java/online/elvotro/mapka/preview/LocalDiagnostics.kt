package online.elvotro.mapka.preview

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant

object LocalDiagnostics {
    fun record(context: Context, kind: String, error: Throwable) {
        // Only these two kinds are written, so read and clear always cover every file this
        // creates.
        if (kind !in listOf("crash", "geo-service")) return
        runCatching {
            // Overwrites, keeping only the latest report per kind; runCatching keeps recording
            // from ever throwing.
            File(context.filesDir, "diagnostic-$kind.txt").writeText(
                "Mapk 0.18.0 (29)\nAndroid ${Build.VERSION.SDK_INT} · ${Instant.now()} · $kind\n${DiagnosticText.format(error)}"
            )
        }
    }
    /**
     * Each report is capped at 16500 characters, and unreadable files are skipped.
     */
    fun read(context: Context): String = listOf("crash", "geo-service").mapNotNull { kind -> runCatching { File(context.filesDir, "diagnostic-$kind.txt").takeIf { it.isFile }?.readText()?.take(16500) }.getOrNull() }.joinToString("\n\n").ifBlank { "Отчётов пока нет. Сбои предыдущих версий и сбои внутри картографического движка здесь могут не отображаться." }
    fun clear(context: Context) { listOf("crash", "geo-service").forEach { kind -> File(context.filesDir, "diagnostic-$kind.txt").delete() } }
}
