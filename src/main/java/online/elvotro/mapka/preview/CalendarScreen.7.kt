package online.elvotro.mapka.preview

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Date field with an optional time field; each opens the platform picker dialog.
@Composable
private fun CalendarDateTime(
    label: String,
    value: LocalDateTime,
    showTime: Boolean = true,
    change: (LocalDateTime) -> Unit
) {
    val context = LocalContext.current
    Text(label, style = MaterialTheme.typography.labelLarge)
    MapkActions {
        // Keyed on value so the dialog starts from, and keeps the time of, the current value.
        MapkOutlinedButton(remember(context, change, value) { {
            // DatePickerDialog months are zero-based
            DatePickerDialog(context, { _, y, m, d ->
                change(LocalDate.of(y, m + 1, d).atTime(value.toLocalTime()))
            }, value.year, value.monthValue - 1, value.dayOfMonth).show()
        } }) { Text(value.toLocalDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))) }
        if (showTime) {
            MapkOutlinedButton(remember(context, change, value) { {
                TimePickerDialog(context, { _, h, min ->
                    change(value.withHour(h).withMinute(min))
                }, value.hour, value.minute, true).show()
            } }) { Text(value.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))) }
        }
    }
}

// Deadline stored as an ISO instant string, edited as a local date in the given zone.
@Composable
private fun CalendarDeadline(label: String, value: String, zone: String, change: (String) -> Unit) {
    // An unknown or malformed zone id falls back to the device zone instead of throwing.
    val zoneId = runCatching { ZoneId.of(zone) }.getOrElse { ZoneId.systemDefault() }
    // A blank or unparseable value, including a cleared deadline, shows tomorrow at the current
    // time with seconds dropped; nothing is stored until a date is picked.
    val local = runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zoneId).toLocalDateTime() }
        .getOrElse { LocalDateTime.now(zoneId).plusDays(1).withSecond(0).withNano(0) }
    // Only the date is editable; the time of day is kept and the result is written as a UTC
    // instant string ending in Z.
    CalendarDateTime(label, local, showTime = false) { next ->
        change(next.atZone(zoneId).toInstant().toString())
    }
    Text(value.ifBlank { "Не задан" })
    MapkTextButton({ change("") }) { Text("Снять") }
}
