/*
 * Feeds hand-built pages to ReachabilityPage.parse, expecting every broken rule to throw, and
 * checks how mergeReachable joins pages. page() builds a page that parses, so each rejection
 * changes exactly one thing. The mode and minutes passed to parse must match the page's own.
 */
package online.elvotro.mapka.preview

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of a reachability page and of joining pages. */
@RunWith(RobolectricTestRunner::class)
class ReachabilityRulesTest {
    private fun ring() = JSONArray("[[30.0,59.0],[30.1,59.0],[30.1,59.1],[30.0,59.0]]")

    private fun row(id: String = UUID.randomUUID().toString(), seconds: Double = 60.0) = JSONObject().put("id", id)
        .put("geometry_kind", "point").put("point", JSONObject().put("latitude", 59.05).put("longitude", 30.05))
        .put("duration_s", seconds).put("distance_m", 80).put("origin_offset_m", 3).put("target_offset_m", 12.7).put("title", "Место")

    /**
     * As built, next is null and checked equals the number of rows.
     */
    private fun page(vararg rows: JSONObject) = JSONObject().put("mode", "pedestrian").put("minutes", 15)
        .put("contour", JSONObject().put("type", "FeatureCollection").put("features", JSONArray().put(JSONObject().put("type", "Feature")
            .put("geometry", JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(ring()))))))
        .put("objects", JSONArray(rows.toList())).put("next", JSONObject.NULL).put("check_token", "t").put("checked", rows.size)
        .put("origin", JSONObject().put("latitude", 59.0).put("longitude", 30.0)).put("partial", false).put("limited", false)
        .put("osm_data_at", "2025-01-01T00:00:00Z")

    /**
     * Starts from a valid one-row page and applies change to it. Any exception from parse counts
     * as a rejection.
     */
    private fun rejects(change: JSONObject.() -> Unit) =
        assertThrows(Exception::class.java) { ReachabilityPage.parse(page(row()).apply(change), "pedestrian", 15) }

    @Test
    fun aPageIsReadWithItsRowsRingAndSnap() {
        val parsed = ReachabilityPage.parse(page(row(seconds = 900.0)), "pedestrian", 15)
        assertEquals(4, parsed.coordinates.size)
        // A target_offset_m of 12.7 gives a snap of 12, so the fraction is dropped. 900 s, exactly
        // 15 minutes, is still accepted.
        assertEquals(12, parsed.rows.single().snap)
        assertNull(parsed.next)
    }

    @Test
    fun pagesBreakingAnyRuleAreRejected() {
        // The rejected cases, in order: minutes other than the expected 15, no features, a ring
        // whose last position no longer equals its first, nine rows, an id that is not a UUID, 901
        // s, a 31 m target offset, a 121-character title, a repeated id, a blank check token and
        // 201 checked.
        rejects { put("minutes", 30) }
        rejects { getJSONObject("contour").put("features", JSONArray()) }
        rejects { getJSONObject("contour").getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).put(3, JSONArray("[30.0,59.01]")) }
        rejects { put("objects", JSONArray((0..8).map { row() })) }
        rejects { put("objects", JSONArray().put(row("a"))) }
        rejects { put("objects", JSONArray(listOf(row(seconds = 901.0)))) }
        rejects { getJSONArray("objects").getJSONObject(0).put("target_offset_m", 31) }
        rejects { getJSONArray("objects").getJSONObject(0).put("title", "x".repeat(121)) }
        rejects { val id = UUID.randomUUID().toString(); put("objects", JSONArray().put(row(id)).put(row(id))) }
        rejects { put("check_token", " ") }
        rejects { put("checked", 201) }
    }

    @Test
    fun joinedPagesKeepOneRowPerObjectByTimeAndAtMost200() {
        fun item(id: String, seconds: Double) = ReachableObject(RoutePoint(59.0, 30.0, id, objectId = id), seconds, 0.0)
        // Object a comes from both lists and keeps its shorter 30 s. The rest sort by seconds,
        // with b ahead of c at 60 s.
        val merged = mergeReachable(listOf(item("b", 60.0), item("a", 90.0)), listOf(item("a", 30.0), item("c", 60.0)))
        assertEquals(listOf("a" to 30.0, "b" to 60.0, "c" to 60.0), merged.map { it.point.objectId to it.seconds })
        // 150 plus 51 distinct objects make 201, one more than the join allows.
        assertThrows(IllegalArgumentException::class.java) { mergeReachable((1..150).map { item("o$it", 1.0) }, (151..201).map { item("o$it", 1.0) }) }
    }
}
