/*
 * Builds the Compose UI for following a route, all driven by one RoutingViewModel: a settings
 * section for the navigation consents, a status banner, and the panel that starts, pauses and
 * finishes guidance. Turning a consent on goes through a confirmation dialog, while turning it off
 * is saved at once. Each composable reads the model's fields on every recomposition and sends
 * every action back to the model or to the host's permission and settings callbacks.
 */
package online.elvotro.mapka.preview

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun NavigationSettings(
    model: RoutingViewModel,
    permissions: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Holds the key of the consent waiting for confirmation; null means no dialog is shown, and
    // remember keeps it across recompositions.
    var pending by remember { mutableStateOf<String?>(null) }
    // The keys here must match the keys in body and the when branches below, because the dialog
    // looks up both the title and the text by key and throws if a key is missing.
    val items = listOf(
        "follow" to "Сопровождение движения",
        "reroute" to "Автоматическое перестроение",
        "background" to "При выключенном экране",
    )
    val body = mapOf(
        "follow" to "После кнопки «Начать движение» Mapk получает позицию для вашей метки, продвижения и подсказок на телефоне. История поездки не записывается. Пауза и завершение останавливают сопровождение; отдельно включённые запись и трансляция продолжают работать.",
        "reroute" to "При подтверждённом отклонении Mapk отправит свежую позицию нашему серверу для нового расчёта, не чаще раза в минуту. Также нужно разрешение «Моя позиция для маршрута». История расчётов не сохраняется. При отсутствии сети новый расчёт недоступен.",
        "background" to "После явного старта Mapk продолжает навигацию при выключенном экране через службу с постоянным уведомлением и кнопкой завершения. Это расходует заряд. Нужны уведомления Android. Перезапуска после перезагрузки телефона или выгрузки приложения нет.",
    )
    Text("Сопровождение", style = MaterialTheme.typography.titleMedium)
    // Any key other than follow or reroute falls through to backgroundAllowed.
    items.forEach { (kind, label) ->
        val enabled = when (kind) {
            "follow" -> model.navigationAllowed
            "reroute" -> model.rerouteAllowed
            else -> model.backgroundAllowed
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f))
            // Switching on only sets pending, so nothing is saved until the dialog is confirmed;
            // switching off revokes the consent right away.
            Switch(checked = enabled, onCheckedChange = { value ->
                if (value) pending = kind else model.setNavigationConsent(kind, false)
            })
        }
    }
    // While the save counter is above zero, the button revokes the three consents in items order;
    // voice is not among them.
    if (model.navigationConsentSaving > 0) {
        Text("Сохраняем разрешения…")
        val disable = { items.forEach { model.setNavigationConsent(it.first, false) } }
        MapkTextButton(onClick = disable) { Text("Отключить всё") }
    }
    // Shown when reroute consent is on but gpsAllowed is off, since rerouting also needs that
    // permission.
    if (model.rerouteAllowed && !model.gpsAllowed) {
        Text("Перестроение не включится, пока выключена «Моя позиция для маршрута».")
    }
    // Prompt when the notification permission is missing.
    if (!GeoRuntime.notificationPermission()) {
        // Remembering the lambda, keyed on permissions, keeps the same onClick instance until the
        // host passes a new callback; it always requests with true.
        MapkTextButton(onClick = remember(permissions) { { permissions(true) } }) { Text("Разрешить уведомления") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Голосовые подсказки", modifier = Modifier.weight(1f))
        // Voice has no confirmation dialog: both on and off are saved directly.
        Switch(checked = model.voiceEnabled, onCheckedChange = { model.setNavigationConsent("voice", it) })
    }
    if (model.voiceEnabled) {
        Text(model.speaker.status, style = MaterialTheme.typography.bodySmall)
        // Closes the speaker before leaving for the system text-to-speech screen, falls back to
        // the general settings screen if that intent fails, and ignores a second failure so the
        // tap just does nothing.
        MapkTextButton(onClick = {
            model.speaker.close()
            try { context.startActivity(Intent("com.android.settings.TTS_SETTINGS")) }
            catch (_: Exception) { try { context.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {} }
        }) { Text("Выбрать локальный голос") }
    }
    Text(
        "Используется только установленный локальный русский голос. Без него остаётся текст. Голосовые данные не загружаются автоматически.",
        style = MaterialTheme.typography.bodySmall,
    )
    // While access is being checked or is suspended, this message replaces navigationStatus.
    if (model.checking || model.suspended) Text("Доступ к маршруту пока не подтверждён.", style = MaterialTheme.typography.bodySmall)
    else if (model.navigationStatus.isNotBlank()) Text(model.navigationStatus, style = MaterialTheme.typography.bodySmall)
    // Confirm saves true and clears pending; cancel or dismiss only clears it, so the switch stays
    // off.
    pending?.let { kind ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { MapkTextButton(onClick = { model.setNavigationConsent(kind, true); pending = null }) { Text("Разрешить") } },
            dismissButton = { MapkTextButton(onClick = { pending = null }) { Text("Отмена") } },
            title = { Text(items.first { it.first == kind }.second) },
            text = { Text(body.getValue(kind)) },
        )
    }
}

@Composable
fun NavigationBanner(model: RoutingViewModel, modifier: Modifier = Modifier) {
    // The banner draws nothing unless guidance is running.
    if (!model.navigationRunning) return
    // The == false comparison treats null progress like off-route, so the banner uses error
    // colours until progress exists and is on route.
    val ok = !model.checking && !model.suspended && model.navigationProgress?.offRoute == false
    Surface(
        modifier = modifier,
        shape = MapkSpace.card,
        color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.errorContainer,
        contentColor = if (ok) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onErrorContainer,
        shadowElevation = 3.dp,
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            HomeIcon("route")
            // Even when not ok, navigationStatus is shown unless the access check is pending.
            Text(
                if (model.checking || model.suspended) "Проверяем доступ к маршруту…" else model.navigationStatus,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
fun NavigationControls(
    model: RoutingViewModel,
    permissions: () -> Unit,
    settings: () -> Unit,
) {
    // The panel is hidden only when there is no result, no session and no status text.
    if (model.shownResult == null && !model.navigationSession && model.navigationStatus.isBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (model.checking || model.suspended) Text("Доступ к маршруту пока не подтверждён.", style = MaterialTheme.typography.bodyMedium)
        else if (model.navigationStatus.isNotBlank() && !model.navigationRunning) {
            Text(model.navigationStatus, style = MaterialTheme.typography.bodyMedium)
        }
        // Progress is null unless guidance is running and access is confirmed, so the
        // remaining-distance line cannot show stale progress while paused.
        val progress = model.navigationProgress.takeIf { model.navigationRunning && !model.checking && !model.suspended }
        // A false offRoute implies progress is non-null, which lets the next line read its fields.
        if (!model.checking && !model.suspended && progress?.offRoute == false) {
            Text("Осталось ${routeDistance(progress.remaining)} · ≈${routeDuration(progress.seconds)}", style = MaterialTheme.typography.titleLarge)
            Text("Время приблизительное, без текущих пробок", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        MapkActions {
            if (model.navigationRunning) {
                MapkButton(onClick = { model.pauseNavigation() }) { Text("Пауза") }
            } else if (model.shownResult != null) {
                // Checks run in order: missing navigation consent opens settings, then missing
                // location permission asks for it, and only with both does guidance start.
                MapkButton(onClick = { if (!model.navigationAllowed) settings() else if (!GeoRuntime.permission()) permissions() else model.startNavigation() }) {
                    // A session that exists while guidance is not running is a paused one, hence
                    // the Continue label.
                    Text(if (model.navigationSession) "Продолжить" else "Начать движение")
                }
            }
            // Finish stays available whenever a session exists, whether running or paused.
            if (model.navigationSession) MapkTonalButton(onClick = { model.finishNavigation() }) { Text("Завершить") }
        }
        MapkActions {
            if (model.navigationRunning) {
                // The label names the mode the tap switches to, not the current one.
                MapkTextButton(onClick = { model.navigationFollow = !model.navigationFollow }) { Text(if (model.navigationFollow) "Свободная карта" else "Следовать") }
                if (model.voiceEnabled) MapkTextButton(onClick = { model.repeatNavigation() }) { Text("Повторить") }
            }
            MapkTextButton(onClick = settings) { Text("Настройки") }
        }
        // A full-width bar shows while a new route is being calculated.
        if (model.rerouting) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
