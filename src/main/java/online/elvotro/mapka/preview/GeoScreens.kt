package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

/**
 * Full-screen geo dialog for the current [GeoViewModel] section, together with the permission
 * explanation dialog and the confirmation dialog it can raise.
 */
@Composable
fun GeoScreens(
    model: GeoViewModel,
    routing: RoutingViewModel,
    close: () -> Unit,
    permissions: (Boolean) -> Unit,
    center: (Double, Double) -> Unit,
    create: (Double?, Double?) -> Unit,
    openObject: (String) -> Unit,
    centerPoint: () -> Pair<Double, Double>,
) {
    val section = model.section
    // A non-null value is a key into GeoRuntime.flagNames and GeoRuntime.explanations and shows
    // the explanation dialog. A key missing from explanations gives empty body text.
    var explainFlag by remember { mutableStateOf(null as String?) }
    // Holds the dialog text and the action that runs only when the user confirms. Null hides the
    // dialog.
    var details by remember { mutableStateOf(null as Pair<String, () -> Unit>?) }
    // Only the tab survives configuration changes and starts as "live". The other states reset, so
    // any open dialog closes.
    var connectivityTab by rememberSaveable { mutableStateOf("live") }
    var tracking by remember { mutableStateOf(null as JSONObject?) }

    // Turning off the platform width and system-window fitting lets the sheet cover the whole
    // screen.
    MapkDialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            geoScreensContent(close, model, routing, section, permissions, center, create, connectivityTab, { connectivityTab = it }, tracking, { tracking = it }, explainFlag, { explainFlag = it }, details, { details = it }, centerPoint, openObject)
        }
        // The local copy lets the null check smart-cast, and the button lambda keeps the flag
        // after the state is cleared.
        val flag = explainFlag
        if (flag == null) {
        } else {
            val name = GeoRuntime.flagNames[flag]
            AlertDialog(
                onDismissRequest = { explainFlag = null },
                confirmButton = {
                    MapkTextButton(
                        onClick = {
                            explainFlag = null
                            permissions(flag == "background")
                        },
                        content = { Text("Разрешить") },
                    )
                },
                dismissButton = { MapkTextButton(onClick = { explainFlag = null }, content = { Text("Отмена") }) },
                title = { Text("Разрешить: $name?") },
                text = { Text(GeoRuntime.explanations[flag].orEmpty()) },
            )
        }
        // The state is cleared before onConfirm runs, so a callback that queues another
        // confirmation is not overwritten.
        val pending = details
        if (pending == null) {
        } else {
            val summary = pending.first
            val onConfirm = pending.second
            AlertDialog(
                onDismissRequest = { details = null },
                confirmButton = {
                    MapkTextButton(
                        onClick = {
                            details = null
                            onConfirm()
                        },
                        content = { Text("Да") },
                    )
                },
                dismissButton = { MapkTextButton(onClick = { details = null }, content = { Text("Отмена") }) },
                title = { Text("Подтверждение") },
                text = { Text(summary) },
            )
        }
    }
}

// Sheet content for the current section.
@Composable
private fun geoScreensContent(close: () -> Unit, model: GeoViewModel, routing: RoutingViewModel, section: String, permissions: (Boolean) -> Unit, center: (Double, Double) -> Unit, create: (Double?, Double?) -> Unit, tab: String, setTab: (String) -> Unit, tracking: JSONObject?, setTracking: (JSONObject?) -> Unit, explain: String?, setExplain: (String?) -> Unit, details: Pair<String, () -> Unit>?, setDetails: (Pair<String, () -> Unit>?) -> Unit, centerPoint: () -> Pair<Double, Double>, openObject: (String) -> Unit) {
}

/**
 * Takes epoch milliseconds and formats them in the default locale and time zone.
 */
fun geoTime(time: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time))
