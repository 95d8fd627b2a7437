/*
 * Checks three geo rules directly under Robolectric. prepareGeoAccess cleans and refuses recipient
 * rules. liveGeoMarker and currentGeoMarkers turn live feeds into timed markers. GeoStore keeps
 * payloads unreadable in SQLite and prunes one owner's rows. Each test builds its own inputs and
 * asserts on returned values, on refusal messages or on rows read straight from the database.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The geo rules that need no running phone: recipient rules, live markers and the encrypted local store. */
@RunWith(RobolectricTestRunner::class)
class GeoRulesTest {
    /**
     * JUnit makes a new instance for each test method, so this runs before every test.
     */
    init { StandIn.begin() }

    @Test
    fun accessRulesAreNormalizedDeduplicatedAndBounded() {
        val group = Recipient("group", "g1")
        val role = Recipient("role", "r1")
        // The role is given twice and ahead of the group; the expected rule holds it once, after
        // the group.
        val rule = GeoAccessRule(Recipient("user", "u1"), listOf(role, group, role))
        assertEquals(listOf(GeoAccessRule(Recipient("user", "u1"), listOf(group, role))), prepareGeoAccess(listOf(rule), rule.copy(conditions = listOf(group, role)), ""))
        // Returns the refusal message; the !! fails the test if a call is accepted instead.
        fun refused(rules: List<GeoAccessRule>, email: String = "") = runCatching { prepareGeoAccess(rules, null, email) }.exceptionOrNull()!!.message
        assertEquals("Сначала найдите человека по email или очистите поле.", refused(emptyList(), "a@map.example"))
        assertEquals("Публичное правило не может содержать условий.", refused(listOf(GeoAccessRule(Recipient("public", ""), listOf(group)))))
        assertEquals("Укажите значение свойства получателя.", refused(listOf(GeoAccessRule(Recipient("attribute", "a1")))))
        // Four conditions, one over the limit of three.
        assertEquals("В одном правиле допускается до трёх условий.", refused(listOf(GeoAccessRule(Recipient("user", "u1"), listOf(group, role, Recipient("group", "g2"), Recipient("attribute", "a1", "x"))))))
        // 33 rules, one over the 32 allowed.
        assertEquals("Допускается до 32 правил получателей.", refused((1..33).map { GeoAccessRule(Recipient("user", "u$it")) }))
    }

    @Test
    fun liveMarkersShowOnlyOthersActiveFeedsForAtMost20Seconds() {
        // The defaults describe another person's active feed, valid for 60 s with 5 m accuracy;
        // each case below changes one field.
        fun feed(id: String, owner: Boolean = false, active: Boolean = true, validFor: Long = 60_000, accuracy: Double = 5.0) = JSONObject()
            .put("id", id).put("kind", "live").put("active", active).put("is_owner", owner).put("valid_for_ms", validFor).put("owner_name", "Анна")
            .put("point", JSONObject().put("latitude", 59.9).put("longitude", 30.3).put("accuracy", accuracy).put("time", 7L))
        // The expected end 21_000 is 1_000 plus 20 s, so the feed's 60 s validity is cut to 20 s.
        val marker = liveGeoMarker(feed("a"), 1_000, 1_000)!!
        assertEquals(GeoLiveMarker("a", "Анна", DrawFix(59.9, 30.3, 5.0, 7), 21_000), marker)
        // The owner's own feed, an inactive one, zero validity and zero accuracy each give no
        // marker.
        assertNull(liveGeoMarker(feed("b", owner = true), 1_000, 1_000))
        assertNull(liveGeoMarker(feed("c", active = false), 1_000, 1_000))
        assertNull(liveGeoMarker(feed("d", validFor = 0), 1_000, 1_000))
        assertNull(liveGeoMarker(feed("e", accuracy = 0.0), 1_000, 1_000))
        // Valid for 5 s, under the 20 s cap, so this marker ends at 1_000 + 5_000 = 6_000.
        val short = liveGeoMarker(feed("f", validFor = 5_000), 1_000, 1_000)!!
        // At 6_000 the short marker has run out, and the repeated marker is kept once, so
        // duplicates are dropped too.
        assertEquals(listOf(marker), currentGeoMarkers(listOf(marker, short, marker), 6_000))
    }

    @Test
    fun storeKeepsRowsEncryptedAndPrunesOldAndOrphanedOnes() {
        val store = GeoStore(RuntimeEnvironment.getApplication())
        fun put(owner: String, id: String, kind: String) = store.put(owner, id, kind, JSONObject().put("name", "Прогулка $id"))
        // Going by the expected result, a row of kind p:<id> survives only while track <id> does:
        // p2 points at new, p1 at the aged track old, and p3 at no track.
        put("o", "old", "track"); put("o", "p1", "p:old"); put("o", "new", "track"); put("o", "p2", "p:new"); put("o", "p3", "p:gone")
        put("o", "z", "zone"); put("o", "e", "event"); put("x", "e", "event")
        // Reads the stored column directly, bypassing the decoding that list performs.
        val payload = store.readableDatabase.rawQuery("SELECT payload FROM entries WHERE owner='o' AND id='new'", null).use { it.moveToFirst(); it.getString(0) }
        assertFalse(payload.contains("Прогулка"))
        assertEquals("Прогулка new", store.list("o", "track").last().getString("name"))
        // Ages three rows; the id filter also catches owner x's event e.
        store.writableDatabase.execSQL("UPDATE entries SET created=0 WHERE id IN ('old','z','e')")
        // Pruning owner o drops the aged track old and the aged event e, keeps the aged zone z,
        // drops points whose track is gone, and leaves owner x's aged event alone.
        store.prune("o")
        val left = store.readableDatabase.rawQuery("SELECT owner||'/'||id FROM entries ORDER BY 1", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("o/new", "o/p2", "o/z", "x/e"), left)
        store.close()
    }
}
