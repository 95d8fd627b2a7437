package online.elvotro.mapka.preview

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

internal fun calendarStatus(value: String) = when (value) {
  "confirmed" -> "Участие подтверждено"
  "pending" -> "Ожидает подтверждения"
  "waiting" -> "Лист ожидания"
  "cancelled" -> "Участие отменено"
  "rejected" -> "Заявка отклонена"
  "expired" -> "Срок согласия истёк"
  "reconfirm" -> "Нужно согласие на перенос"
  else -> "Вы не записаны"
}

internal fun calendarNotice(value: String) = when (value) {
  "application" -> "Новая заявка на участие"
  "published" -> "Публикация одобрена"
  "reminder" -> "Скоро начало события"
  "consent_due" -> "Скоро истекает срок согласия на перенос. Откройте событие."
  "moved" -> "Событие перенесено. Проверьте условия и подтвердите согласие."
  "event_cancelled" -> "Событие отменено"
  "cancelled" -> "Участие отменено"
  "confirmed" -> "Участие подтверждено"
  "expired" -> "Срок повторного согласия истёк, место освобождено"
  "rejected" -> "Заявка или публикация возвращена"
  else -> "Событие больше недоступно"
}

/**
 * All-day values are plain dates; timed ones are instants taken to the event's own timezone.
 * Missing keys throw.
 */
internal fun JSONObject.calendarDate(key: String) = if (optBoolean("all_day")) {
  LocalDate.parse(getString(key))
} else {
  Instant.parse(getString(key))
    .atZone(ZoneId.of(getString("timezone")))
    .toLocalDate()
}

/**
 * Half-open overlap with the device-local day, so an event from 23:00 to 01:00 shows on both days;
 * the all-day end is exclusive. Any parse failure counts as not on the day.
 */
internal fun JSONObject.onCalendarDay(day: LocalDate) = runCatching {
  if (optBoolean("all_day")) {
    day >= calendarDate("start") && day < calendarDate("end")
  } else {
    val zone = ZoneId.systemDefault()
    val start = OffsetDateTime.parse(getString("start")).toInstant()
    val end = OffsetDateTime.parse(getString("end")).toInstant()
    start < day.plusDays(1).atStartOfDay(zone).toInstant() &&
      end > day.atStartOfDay(zone).toInstant()
  }
}.getOrDefault(false)

/**
 * Shown in the event's timezone, not the device's; any missing or bad field gives the fallback
 * text.
 */
internal fun calendarTime(e: JSONObject) = try {
  val zone = ZoneId.of(e.getString("timezone"))
  val moment = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
  if (e.optBoolean("all_day")) {
    // The all-day end date is exclusive.
    val last = LocalDate.parse(e.getString("end")).minusDays(1)
    "${e.getString("start")} — $last · весь день · $zone"
  } else {
    val start = OffsetDateTime.parse(e.getString("start")).atZoneSameInstant(zone)
    val end = OffsetDateTime.parse(e.getString("end")).atZoneSameInstant(zone)
    "${start.format(moment)} — ${end.format(moment)} · $zone"
  }
} catch (ex: Exception) { "Время недоступно" }
