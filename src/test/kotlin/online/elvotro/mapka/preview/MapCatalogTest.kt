/*
 * Tests MapCatalog.fetch by serving a JSON catalog from StandInServer and checking either the
 * parsed result or the exception thrown. catalog() builds a valid body, which each refusal case
 * changes in one field. serve registers a page answering with a chosen status and that body. After
 * each test, restore calls catalogRoutes so the next test starts from the default routes.
 */
package online.elvotro.mapka.preview

import online.elvotro.mapka.standin.StandInServer
import online.elvotro.mapka.standin.catalogRoutes
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MapCatalog.fetch against the stand-in: what it reads, and the catalogs and answers it refuses. */
@RunWith(RobolectricTestRunner::class)
class MapCatalogTest {
    /**
     * Runs before each test, as in the other test classes.
     */
    init { StandIn.begin() }

    @After
    fun restore() = catalogRoutes()

    /**
     * A fresh object on every call, so a put in one case cannot leak into the next. Bounds are
     * west, south, east, north; centres are longitude then latitude.
     */
    private fun catalog() = JSONObject()
        .put("version", "v7").put("osm_data_at", "2025-03-04T05:06:07Z")
        .put("style", "https://catalog.example/styles/mapka.json")
        .put("bounds", JSONArray(listOf(29.0, 59.0, 31.0, 61.0)))
        .put("center", JSONArray(listOf(30.0, 60.0)))
        .put("places", JSONArray().put(JSONObject().put("label", "A").put("zoom", 12).put("center", JSONArray(listOf(30.5, 60.5)))))

    /**
     * The loops below call this repeatedly with new bodies, and each following fetch must see the
     * latest one.
     */
    private fun serve(status: Int, body: JSONObject) = StandInServer.page("catalog.example/map-info.json") {
        // A 302 carries a Location header, so the failure checked below is a redirect that fetch
        // does not follow.
        if (status == 302) it.responseHeaders.set("Location", "https://catalog.example/other.json")
        StandInServer.send(it, status, body)
    }

    @Test
    fun readsTheCatalog() {
        serve(200, catalog())
        val read = MapCatalog.fetch()
        // dataDate keeps only the date part of osm_data_at and drops the time.
        assertEquals("v7" to "2025-03-04", read.version to read.dataDate)
        assertEquals(listOf(29.0, 59.0, 31.0, 61.0), read.bounds.let { listOf(it.longitudeWest, it.latitudeSouth, it.longitudeEast, it.latitudeNorth) })
        assertEquals(60.0 to 30.0, read.center.latitude to read.center.longitude)
        // The integer zoom 12 is read as 12.0, and the place centre's second number becomes its
        // latitude.
        assertEquals(listOf(Triple("A", 12.0, 60.5)), read.places.map { Triple(it.label, it.zoom, it.position.latitude) })
    }

    @Test
    fun refusesAStyleFromAnotherOrigin() {
        // Each URL differs from the catalog's own origin in one part: a port written out, the
        // scheme, the host, or user info. So even an explicit 443 is refused.
        for (style in listOf("https://catalog.example:443/s.json", "http://catalog.example/s.json", "https://tiles.example/s.json", "https://u@catalog.example/s.json")) {
            serve(200, catalog().put("style", style))
            // The style URL is the assertion message, naming which one was wrongly accepted.
            assertEquals(style, "Unexpected map origin", assertThrows(IllegalArgumentException::class.java) { MapCatalog.fetch() }.message)
        }
    }

    @Test
    fun refusesBadBoundsPointsAndPlaces() {
        // The cases, in order: west 31 east of east 29, north 86, a centre at longitude 32 outside
        // 29 to 31, a place with zoom 4, and a second place at latitude 62 outside 59 to 61.
        val bad = listOf(
            catalog().put("bounds", JSONArray(listOf(31.0, 59.0, 29.0, 61.0))),
            catalog().put("bounds", JSONArray(listOf(29.0, 59.0, 31.0, 86.0))),
            catalog().put("center", JSONArray(listOf(32.0, 60.0))),
            catalog().apply { getJSONArray("places").getJSONObject(0).put("zoom", 4) },
            catalog().apply { getJSONArray("places").put(JSONObject().put("label", "B").put("zoom", 10).put("center", JSONArray(listOf(30.0, 62.0)))) },
        )
        for (body in bad) {
            serve(200, body)
            assertThrows(body.toString(), IllegalArgumentException::class.java) { MapCatalog.fetch() }
        }
    }

    @Test
    fun failsOnHttpErrorsAndRedirects() {
        // Both a redirect and a server error end in IllegalStateException naming the status.
        for (status in listOf(302, 503)) {
            serve(status, catalog())
            assertEquals("Map catalog HTTP $status", assertThrows(IllegalStateException::class.java) { MapCatalog.fetch() }.message)
        }
    }
}
