package online.elvotro.mapka.preview

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.maplibre.android.maps.MapLibreMap

class MainActivity : ComponentActivity() {
    /**
     * Stays null until a map is assigned; until then, or while the camera has no target, "mark
     * point" only closes the menu.
     */
    private var map: MapLibreMap? = null

    // Items of the map screen's dropdown menu.
    @Composable
    private fun ColumnScope.dropdownMenuItems(
        selectedState: MutableState<String>,
        showDropdownState: MutableState<Boolean>
    ) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.mark_point)) },
            onClick = {
                showDropdownState.value = false
                // Start a new object at the current camera centre.
                map?.cameraPosition?.target?.let { t ->
                    objects.beginCreate(t.latitude, t.longitude)
                }
            }
        )
        // Disabled while the calendar is busy. Selection switches to "calendar" whether or not the
        // account is verified.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.calendar)) },
            onClick = {
                showDropdownState.value = false
                selectedState.value = "calendar"
                if (account.verified) calendar.startCreate()
                else {
                    // Unverified accounts get the calendar opened plus the account view instead of
                    // starting creation.
                    calendar.open()
                    showAccount = true
                }
            },
            enabled = !calendar.busy
        )
    }
}
