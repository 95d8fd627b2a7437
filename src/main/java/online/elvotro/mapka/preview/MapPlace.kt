/*
 * Holds one named place; MapCatalog checks its bounds and zoom.
 */
package online.elvotro.mapka.preview

import org.maplibre.android.geometry.LatLng

data class MapPlace(
    val label: String,
    val position: LatLng,
    val zoom: Double,
)
