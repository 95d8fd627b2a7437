/*
 * Checks, without the app running, the rules the routing code keeps. routeJson builds a valid
 * server route of two 100 m legs over three points, and each parsing test either reads it or bends
 * one field and expects a failure. Other tests drive NavigationProgressTracker with timed fixes,
 * and NavigationRerouteGate and RouteRequestGate with chosen times and flags. The remaining tests
 * cover the helpers that build and name collection stops. The last test checks that
 * RouteSuggestion.parse takes only an order that keeps both ends, visits each stop once, matches
 * the proposed geometry and answers the same request id.
 */
package online.elvotro.mapka.preview

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A straight route north along 30.0° E through [latitudes], one leg and one maneuver per pair, as a server sends it. */
internal fun routeJson(vararg latitudes: Double): JSONObject = JSONObject()
    .put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray(latitudes.map { JSONArray().put(30.0).put(it) })))
    .put("snapped_points", JSONArray(latitudes.map { JSONObject().put("latitude", it).put("longitude", 30.0).put("offset_m", 0) }))
    .put("legs", JSONArray((0 until latitudes.size - 1).map { i ->
        JSONObject().put("begin_shape_index", i).put("end_shape_index", i + 1).put("distance_m", 100)
            .put("maneuvers", JSONArray().put(JSONObject().put("begin_shape_index", i).put("instruction", "Прямо").put("distance_m", 100)))
    }))
    .put("distance_m", 100.0 * (latitudes.size - 1)).put("duration_s", 72.0 * (latitudes.size - 1))
    .put("warnings", JSONArray()).put("graph_version", "g").put("osm_data_at", "2025-01-01T00:00:00Z")

/** The rules the routing jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RoutingRulesTest {
    // Starts from the valid three-point route each time, so the failure comes from the one change
    // in [change]; the exception's type is not checked.
    private fun rejects(change: JSONObject.() -> Unit) =
        assertThrows(Exception::class.java) { RouteResult.parse(routeJson(59.0, 59.001, 59.002).apply(change)) }

    // Leg i of the reply, edited in place by the rejection cases.
    private fun JSONObject.leg(i: Int) = getJSONArray("legs").getJSONObject(i)

    @Test
    fun aRouteIsReadWithItsLegsAndSteps() {
        val route = RouteResult.parse(routeJson(59.0, 59.001, 59.002))
        // The server sends [longitude, latitude]; the parsed pairs put the latitude first.
        assertEquals(listOf(59.0 to 30.0, 59.001 to 30.0, 59.002 to 30.0), route.coordinates)
        // Each leg's end_shape_index: the two legs end at points 1 and 2.
        assertEquals(listOf(1, 2), route.legEnds)
        // One maneuver per leg, starting at that leg's first point.
        assertEquals(listOf(0, 1), route.instructions.map { it.begin })
        // Only the date part of osm_data_at is kept.
        assertEquals("2025-01-01", route.date)
    }

    @Test
    fun routeRepliesBreakingAnyRuleAreRejected() {
        // Only a LineString geometry is read.
        rejects { getJSONObject("geometry").put("type", "MultiLineString") }
        // A latitude of 85.5 at the middle point.
        rejects { getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(1).put(1, 85.5) }
        // One snapped point for a three-point route.
        rejects { put("snapped_points", JSONArray().put(getJSONArray("snapped_points").get(0))) }
        // A negative snap offset.
        rejects { getJSONArray("snapped_points").getJSONObject(0).put("offset_m", -1) }
        // Dropping the second leg leaves point 2 outside every leg.
        rejects { getJSONArray("legs").remove(1) }
        // The first leg must begin at point 0.
        rejects { leg(0).put("begin_shape_index", 1) }
        // A leg that begins and ends at point 1 covers no length.
        rejects { leg(1).put("end_shape_index", 1) }
        // Legs that overlap instead of meeting end to start.
        rejects { leg(0).put("end_shape_index", 2); leg(1).put("begin_shape_index", 1) }
        // A maneuver placed before its leg's start and given a blank instruction.
        rejects { leg(1).getJSONArray("maneuvers").getJSONObject(0).put("begin_shape_index", 0).put("instruction", " ") }
        // A maneuver beginning at point 2 lies past the first leg's end at 1.
        rejects { leg(0).getJSONArray("maneuvers").getJSONObject(0).put("begin_shape_index", 2) }
        rejects { put("duration_s", -1) }
        rejects { remove("warnings") }
    }

    @Test
    fun progressFollowsTheLineAndOffRouteIsConfirmedAfterThreeFixesOverTenSeconds() {
        val route = RouteResult.parse(routeJson(59.0, 59.001, 59.002))
        // Steps are the maneuvers' begin indices 0 and 1; the route is 200 m and 144 s long.
        val tracker = NavigationProgressTracker(route.coordinates, route.instructions.map { it.begin }, false, route.distance, route.seconds)
        // At the middle point the fix has covered 100 of the 200 m and passed index 1, where the
        // second maneuver begins.
        val halfway = tracker.update(NavigationSample(59.001, 30.0, 8.0, 10_000), 10_000)!!
        assertEquals(100.0, halfway.remaining, 1.0)
        assertEquals(1, halfway.step)
        // A fix stamped 5 s, older than the 10 s one already taken, gives null.
        assertNull(tracker.update(NavigationSample(59.001, 30.0, 8.0, 5_000), 20_000))
        // About 0.001° east of the line, roughly 57 m at this latitude (111 km × 0.001 × cos 59°),
        // so each fix is off the route.
        val off = listOf(12_000L, 17_000L, 22_000L).map { tracker.update(NavigationSample(59.0012, 30.001, 8.0, it), it)!! }
        assertEquals(listOf(true, true, true), off.map { it.offRoute })
        // Only the third fix, 10 s after the first at 12 s, confirms leaving the route.
        assertEquals(listOf(false, false, true), off.map { it.confirmedOffRoute })
        // Two equal points make a line of zero length, refused when the tracker is built.
        assertThrows(IllegalArgumentException::class.java) { NavigationProgressTracker(listOf(59.0 to 30.0, 59.0 to 30.0), listOf(0), false, 0.0, 0.0) }
    }

    @Test
    fun aRerouteNeedsEveryConsentAndWaitsAMinute() {
        val gate = NavigationRerouteGate()
        // One false flag refuses, and that refusal starts no wait, as the call at 1 s shows.
        assertFalse(gate.allow(0, true, true, false, true, true))
        assertTrue(gate.allow(1_000, true, true, true, true, true))
        // 59,999 ms after the last allowed reroute is too soon; 61,000 is exactly 60 s after it.
        assertFalse(gate.allow(60_999, true, true, true, true, true))
        assertTrue(gate.allow(61_000, true, true, true, true, true))
    }

    @Test
    fun aRequestIsAcceptedOnlyVisibleAndUnchanged() {
        val gate = RouteRequestGate()
        // The ticket is the generation read when a request starts.
        val ticket = gate.generation
        assertTrue(gate.accepts(ticket, true))
        // A result arriving while hidden is refused.
        assertFalse(gate.accepts(ticket, false))
        // After invalidate every earlier ticket is refused, even while visible.
        gate.invalidate()
        assertFalse(gate.accepts(ticket, true))
    }

    @Test
    fun collectionStopsComeFromOneCollectionWithoutRepeats() {
        fun stop(id: String, collection: String? = "c") = RoutePoint(59.0, 30.0, id, id, collection)
        // A round trip repeats the first stop at the end, labelled as the return.
        val trip = collectionRoutePoints(listOf(stop("a"), stop("b")), roundTrip = true)
        assertEquals(listOf("a", "b", "a"), trip.map { it.objectId })
        assertEquals("Возврат: a", trip.last().label)
        // Refused: a single stop, ten stops on a round trip, a repeated id, a stop from another
        // collection and one with no collection.
        assertThrows(IllegalArgumentException::class.java) { collectionRoutePoints(listOf(stop("a")), false) }
        assertThrows(IllegalArgumentException::class.java) { collectionRoutePoints((1..10).map { stop("$it") }, true) }
        assertThrows(IllegalArgumentException::class.java) { collectionRoutePoints(listOf(stop("a"), stop("a")), false) }
        assertThrows(IllegalArgumentException::class.java) { collectionRoutePoints(listOf(stop("a"), stop("b", "d")), false) }
        assertThrows(IllegalArgumentException::class.java) { collectionRoutePoints(listOf(stop("a"), stop("b", null)), false) }
    }

    @Test
    fun stopsAreNamedByTheirPlace() {
        // With the first flag, index 0 is А, the last is Б and those between are numbered; without
        // it numbering starts at index 0.
        assertEquals(listOf("А", "1", "Б"), (0..2).map { routeStopIdentity(it, 3, true, true).label })
        assertEquals(listOf("1", "2", "Б"), (0..2).map { routeStopIdentity(it, 3, false, true).label })
        // Without the last flag the title counts the stop's place, here the third.
        assertEquals("Остановка 3", routeStopIdentity(2, 3, false, false).title)
        // Index 3 lies outside three stops.
        assertThrows(IllegalArgumentException::class.java) { routeStopIdentity(3, 3, true, true) }
    }

    @Test
    fun aSuggestedOrderKeepsTheEndsAndEveryStop() {
        // Stops given out of order: visiting indices 0, 2, 1, 3 goes steadily north.
        val points = listOf(59.0, 59.002, 59.001, 59.003).map { RoutePoint(it, 30.0, "") }
        // A reply for request "r" whose proposed route by default runs through the stops sorted
        // north.
        fun reply(order: JSONArray, proposed: List<Double> = listOf(59.0, 59.001, 59.002, 59.003)) = JSONObject().put("request_id", "r")
            .put("order", order).put("original", JSONObject().put("distance_m", 500).put("duration_s", 360))
            .put("proposed", routeJson(*proposed.toDoubleArray()).put("request_id", "r").put("save_token", "t")
                .put("points", JSONArray(proposed.map { JSONObject().put("latitude", it).put("longitude", 30.0) })))
        assertEquals(listOf(0, 2, 1, 3), RouteSuggestion.parse(reply(JSONArray("[0,2,1,3]")), points, "r").order)
        // Refused orders: a missing stop, a moved start, a repeated index, a fractional number and
        // a string.
        for (order in listOf("[0,2,1]", "[1,2,0,3]", "[0,2,2,3]", "[0,2.0,1,3]", "[0,\"2\",1,3]")) {
            assertThrows(order, Exception::class.java) { RouteSuggestion.parse(reply(JSONArray(order)), points, "r") }
        }
        // The order is right, but the proposed route follows the given order instead of the
        // suggested one.
        assertThrows(Exception::class.java) { RouteSuggestion.parse(reply(JSONArray("[0,2,1,3]"), listOf(59.0, 59.002, 59.001, 59.003)), points, "r") }
        // A reply checked against another request id is refused.
        assertThrows(Exception::class.java) { RouteSuggestion.parse(reply(JSONArray("[0,2,1,3]")), points, "other") }
    }
}
