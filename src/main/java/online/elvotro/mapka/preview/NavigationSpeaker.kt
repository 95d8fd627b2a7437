package online.elvotro.mapka.preview

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Speaks navigation hints through the phone's own text-to-speech with an installed Russian voice.
 * Nothing is downloaded: without such a voice speak returns false and the hints stay text.
 */
class NavigationSpeaker(private val app: Application) {
    private var engine: TextToSpeech? = null
    private var ready = false
    var status by mutableStateOf("Голос не подключён.")
        private set

    /** Connects to the engine once; later calls keep the existing connection. */
    fun prepare() {
        if (engine != null) return
        status = "Подключаем локальный голос…"
        var created: TextToSpeech? = null
        created = TextToSpeech(app) { code ->
            // A close before the engine answered leaves it shut down.
            if (engine !== created) return@TextToSpeech
            val language = if (code == TextToSpeech.SUCCESS) created?.setLanguage(Locale.forLanguageTag("ru")) else null
            ready = language != null && language >= TextToSpeech.LANG_AVAILABLE
            status = when {
                ready -> "Русский голос готов."
                language != null -> "Локальный русский голос не найден. Подсказки остаются текстом."
                else -> "Синтез речи недоступен. Подсказки остаются текстом."
            }
        }
        engine = created
    }

    /** The text replaces whatever is being spoken; false when no voice is ready. */
    fun speak(text: String): Boolean =
        ready && engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mapka-navigation") == TextToSpeech.SUCCESS

    fun stop() {
        if (ready) engine?.stop()
    }

    fun close() {
        engine?.shutdown()
        engine = null
        ready = false
        status = "Голос не подключён."
    }
}
