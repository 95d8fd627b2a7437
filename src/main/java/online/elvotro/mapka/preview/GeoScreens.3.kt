package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun ColumnScope.GeoModeContent(mode: String, title: String, log: MutableState<String>) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = title, modifier = Modifier.weight(1f))
            // The switch state comes from GeoRuntime on every recomposition, so switching on shows
            // it on only if that stored flag changes.
            Switch(checked = GeoRuntime.allowed(mode), onCheckedChange = { onAllowedChanged(mode, log, it) })
        }
        Text(if (GeoRuntime.allowed(mode)) "Разрешено" else "Выключено", style = MaterialTheme.typography.labelMedium)
        // Keying on mode collapses the description again whenever this block is reused for a
        // different mode.
        var expanded by remember(mode) { mutableStateOf(false) }
        MapkTextButton(onClick = { expanded = !expanded }) {
            Text(if (expanded) "Свернуть описание" else "Что разрешает этот режим")
        }
        // A mode with no explanation shows an empty text.
        if (expanded) Text(GeoRuntime.explanations[mode] ?: "", style = MaterialTheme.typography.bodySmall)
    }
}

private fun boolFlagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedTrackId(state: MutableState<String>): String = state.value

// Turning a mode on goes through the permission prompt; turning it off clears the flag directly.
private fun onAllowedChanged(mode: String, log: MutableState<String>, enabled: Boolean) {
    if (enabled) showDenied(log, mode) else GeoRuntime.setFlag(mode, false)
}

private fun onOwnClicked(onOwn: (Boolean) -> Unit, log: MutableState<String>) {
    // The status callback receives false before the fix request starts.
    if (!GeoRuntime.allowed("own")) showDenied(log, "own")
    else { onOwn(false); GeoRuntime.requestFix() }
}

private fun onCreateClicked(
    latestFix: GeoFix?,
    onStatus: (Boolean) -> Unit,
    onPoint: (Double, Double) -> Unit,
    onView: () -> Unit,
    log: MutableState<String>
) {
    if (!GeoRuntime.allowed("create")) showDenied(log, "create")
    else if (latestFix?.fresh() == true) {
        onPoint(latestFix.latitude, latestFix.longitude)
        onView()
    } else {
        onStatus(false)
        GeoRuntime.requestFix()
    }
}

private fun updateText(value: String, hint: MutableState<String>) {
    assignState(hint, value)
}

private fun useFix(
    onPoint: (Double, Double) -> Unit,
    fix: GeoFix,
    onView: () -> Unit
) {
    onPoint(fix.latitude, fix.longitude)
    onView()
}

private fun onRequestClicked(onStatus: (Boolean) -> Unit, mode: MutableState<String>, log: MutableState<String>) {
    // The mode is read from state once for the check and again for the denial message.
    if (GeoRuntime.allowed(stateString(mode))) {
        onStatus(false)
        GeoRuntime.requestFix()
    } else showDenied(log, stateString(mode))
}

private fun titleText(state: MutableState<String>): String = state.value

private fun onTextChanged(value: String, count: MutableState<String>) {
    setTextState(count, value)
}

private fun countText(state: MutableState<String>): String = state.value

private fun onShareClicked(
    points: JSONArray,
    note: String,
    mode: MutableState<String>,
    title: MutableState<String>,
    count: MutableState<String>
) {
    // toInt throws NumberFormatException when the count text is blank or not a whole number. The
    // title is trimmed but the count is not.
    GeoRuntime.share(stateString(mode), titleText(title).trim(), countText(count).toInt(), points, note)
}

private fun onTrackSelected(model: GeoViewModel, track: JSONObject, selected: MutableState<JSONObject?>) {
    model.loadOptions()
    setSelectedTrack(selected, track)
}

private fun onRecordClicked(onStatus: (Boolean) -> Unit, log: MutableState<String>, trackState: MutableState<String>) {
    if (!GeoRuntime.allowed("record")) showDenied(log, "record")
    else { onStatus(false); GeoRuntime.startTrack(selectedTrackId(trackState)) }
}

private fun onZonesClicked(onStatus: (Boolean) -> Unit, log: MutableState<String>) {
    if (!GeoRuntime.allowed("zones")) showDenied(log, "zones")
    else { onStatus(false); GeoRuntime.startZones() }
}

private fun plotTrack(track: JSONObject, model: GeoViewModel, onTrackPlotted: () -> Unit, onCenterRequested: (Double, Double) -> Unit) {
    val points = GeoRuntime.trackPoints(track.getString("id"))
    // The plotted label is the track name, a middle dot, then the distance computed from the same
    // points.
    model.plotLocal("${track.getString("name")} · ${geoDistance(points)}", points)
    // An empty track is still plotted and still reports completion, but the map is not centred.
    points.firstOrNull()?.let { onCenterRequested(it.getDouble("latitude"), it.getDouble("longitude")) }
    onTrackPlotted()
}

private fun hintText(state: MutableState<String>): String = state.value

private fun noteText(state: MutableState<String>): String = state.value

private fun labelText(state: MutableState<String>): String = state.value

private fun valueText(state: MutableState<String>): String = state.value
