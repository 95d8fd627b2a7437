package online.elvotro.mapka.preview

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties

@Composable
fun CalendarScreen(
    model: CalendarViewModel,
    signIn: () -> Unit,
    center: Pair<Double, Double>,
    showMap: (Double, Double) -> Unit,
    openObject: (String) -> Unit,
    access: (String) -> Unit,
    embedded: Boolean = false,
    close: () -> Unit = { model.close() },
) {
    // Returning before any remember call means the flag and launcher are recreated each time the
    // calendar reopens.
    if (!model.opened) return
    val context = LocalContext.current
    // Read once per opening; afterwards only the permission result updates it.
    var notificationsEnabled by remember {
        mutableStateOf(CalendarNotifications.enabled(context))
    }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationsEnabled = granted
        // Both outcomes are passed to CalendarNotifications, not only a grant.
        CalendarNotifications.enable(context, granted)
        if (!granted) {
            model.setMessage(
                "Системные уведомления запрещены. Сообщения доступны в календаре.",
            )
        }
    }
    val content: @Composable () -> Unit = {
        Surface(Modifier.fillMaxSize()) {
            CalendarContent(
                embedded,
                close,
                model,
                center,
                showMap,
                openObject,
                access,
                signIn,
                permission,
                context,
                notificationsEnabled,
            )
        }
    }
    // Embedded screens render inline; otherwise the content is shown in a full-size dialog.
    if (embedded) {
        content()
    } else {
        // Platform default width is off so the dialog fills the screen, and content draws behind
        // the system bars.
        MapkDialog(
            close,
            DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) { content() }
    }
}
