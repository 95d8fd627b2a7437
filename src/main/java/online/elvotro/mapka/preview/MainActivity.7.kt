package online.elvotro.mapka.preview

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class MainActivity : ComponentActivity() {

    private var map: MapLibreMap? = null

    // Map tab content: reachability and routing panels plus the load status bar.
    @Composable
    private fun MapkaScreenContent(
        panelInset: Dp,
        selectedTab: MutableState<String>,
    ) {
        val screenState = selectedTab.value
        // Only the "map" tab composes these panels; any other tab value gives an empty screen.
        if (screenState != "map") {
            return
        }

        // Each callback is wrapped in remember keyed on the activity, so the panels get the same
        // lambda instance across recompositions.
        ReachabilityPanel(
            reach,
            panelInset,
            routing.active,
            remember(this) {
                {
                    // Any pending routing pick is cancelled and the routing panel collapsed before
                    // reachability selection starts.
                    routing.cancelPick()
                    routing.setExpanded(false)
                    reach.choose()
                }
            },
            remember(this) {
                {
                    showReachOverview()
                }
            },
            remember(this) {
                { id ->
                    objects.open(id, null)
                    // Unit makes the lambda return Unit whatever open returns.
                    Unit
                }
            },
            remember(this) {
                { a, b, mode, options ->
                    routing.fromReachability(a, b, mode, options)
                }
            },
        )
        RoutingPanel(
            routing,
            panelInset,
            remember(this) {
                { enableFollow ->
                    requestGeoPermissions(enableFollow)
                }
            },
            remember(this) {
                {
                    showRouteOverview()
                }
            },
            remember(this) {
                { latitude, longitude ->
                    routing.setNavigationFollow(false)
                    // Follow mode is switched off just before the camera moves to the point at
                    // zoom 16. Nothing moves while map is still null.
                    map?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16.0),
                    )
                    Unit
                }
            },
            remember(this) {
                { id ->
                    objects.open(id, null)
                    Unit
                }
            },
        )

        // The status bar appears only while loading is not READY. ERROR uses the error container
        // colour, and every other state uses the secondary container.
        if (state != LoadState.READY) {
            Surface(
                color = when (state) {
                    LoadState.ERROR -> MaterialTheme.colorScheme.errorContainer
                    else -> MaterialTheme.colorScheme.secondaryContainer
                },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (state == LoadState.LOADING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            status,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (state == LoadState.READY) {
                            catalog?.let { loadedCatalog ->
                                Text(
                                    "Данные OSM: ${loadedCatalog.dataDate}",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // Reload is offered only after a failed or partial load, never while LOADING.
                    if (state == LoadState.ERROR || state == LoadState.PARTIAL) {
                        // Keyed on this@MainActivity, because a bare this inside the Row would be
                        // the RowScope receiver rather than the activity.
                        MapkTextButton(
                            remember(this@MainActivity) {
                                {
                                    reload()
                                }
                            },
                        ) { Text("Загрузить заново") }
                    }
                }
            }
        }
    }


}
