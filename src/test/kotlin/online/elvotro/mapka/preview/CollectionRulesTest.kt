/*
 * Exercises CollectionsViewModel and CollectionTripViewModel by changing server state through Col,
 * Grp and Cal and then checking the models' fields and the collections held in Db. Each test binds
 * a model to an account, calls an action and waits for busy to clear with settle or until before
 * it reads detail, panel, message or conflict. Direct calls made as Cal.user or Cal.admin change
 * state behind an open model, which is how the stale revision and the lost trip point arise.
 */
package online.elvotro.mapka.preview

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import online.elvotro.mapka.standin.Collections
import online.elvotro.mapka.standin.Db
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the collection jobs rest on: revisions and 409, rights, access-rule checks and trip point limits. */
@RunWith(RobolectricTestRunner::class)
class CollectionRulesTest {
    /**
     * The init block runs before the property initialisers below, so StandIn.begin has run before
     * Grp.tag and Col.userId are called.
     */
    init { StandIn.begin() }

    private val tag = Grp.tag()
    /**
     * The user's id, used as the recipient in the user access rules granted by admin.
     */
    private val user = Col.userId("user@map.example")

    /**
     * When signed in, this is the phone login of the user. When signed out, it clears the saved
     * AccountStore and waits until a new AccountViewModel is no longer busy, so the guest starts
     * without a stored login.
     */
    private fun account(signedIn: Boolean = true) = if (signedIn) phone("user@map.example", "mapka-user-2025")
        else ApplicationProvider.getApplicationContext<Application>().let { app ->
            AccountStore(app).clear()
            AccountViewModel(app).also { until { !it.busy } }
        }

    /**
     * The second argument passed to bind is the flag as text, either "true" or "false".
     */
    private fun model(signedIn: Boolean = true) = CollectionsViewModel().also { it.bind(account(signedIn), "$signedIn") }

    private fun CollectionsViewModel.settle() = apply { until { !busy } }

    private fun CollectionsViewModel.opened(id: String) = apply { open(id); settle() }

    /**
     * Reads the flags in the fixed order edit, manage_access, delete. It needs a non-null detail,
     * so call it only after an open that succeeded.
     */
    private fun CollectionsViewModel.permissions() = detail!!.getJSONObject("permissions").let { p -> listOf("edit", "manage_access", "delete").map(p::getBoolean) }

    @Test
    fun aStaleRevisionSetsTheConflictUntilTheCollectionIsReopened() {
        val id = Col.create(Cal.user, "$tag версия")
        val model = model().opened(id)
        // This link is made directly after the model has opened the collection, so the revision
        // the model holds is now stale.
        Col.link(Cal.user, id, Col.seed(0))
        model.edit()
        model.save(JSONObject().put("name", "$tag моя версия").put("description", "")).also { model.settle() }
        // The save is refused: conflict is set, the reload message is shown and the edit panel
        // stays open.
        assertEquals(listOf(true, "Данные изменились. Загрузите актуальную версию.", "edit"), listOf(model.conflict, model.message, model.panel))
        // Reopening loads the current revision, so the identical save then succeeds and clears
        // conflict.
        model.opened(id).edit()
        model.save(JSONObject().put("name", "$tag моя версия").put("description", "")).also { model.settle() }
        assertEquals(listOf(false, "detail", "$tag моя версия"), listOf(model.conflict, model.panel, model.detail!!.getString("name")))
    }

    @Test
    fun membersChangeTheCompositionViewersOnlyReadArchivingHidesItAndGuestsSeePublicOnes() {
        val club = Grp.create(Cal.admin, "$tag клуб")
        // The user joins the admin's club, so the club collection grants the user member rights.
        Grp.act(Cal.user, club, "join")
        val shared = Col.create(Cal.admin, "$tag клубная", club)
        val hidden = Col.place(Cal.admin, "$tag личное место")
        // The admin's personal place is linked as well, but the items check below expects only the
        // seed object's title for the member.
        Col.link(Cal.admin, shared, Col.seed(1), hidden)
        val model = model().opened(shared)
        // A member may edit, but may not manage access or delete.
        assertEquals(listOf(true, false, false), model.permissions())
        assertEquals(listOf("Дворцовая площадь"), model.items.map { it.getString("title") })
        model.pick(Col.seed(2))
        // pick chooses seed 2, and add then receives the row for the shared collection; the link
        // has to appear in Db.
        model.settle().add(model.rows.first { it.getString("id") == shared }).also { model.settle() }
        assertTrue(Db.locked { Col.seed(2) in Collections.all[shared]!!.links })
        model.opened(shared).edit()
        model.save(JSONObject().put("name", "$tag моя").put("description", "")).also { model.settle() }
        assertEquals(listOf(null, "list"), listOf(model.detail, model.panel))
        // Once the club is archived, the shared collection opens as not found.
        Grp.act(Cal.admin, club, "archive")
        model.opened(shared)
        assertEquals(listOf(null, "Коллекция не найдена."), listOf(model.detail, model.message))
        // A plain user rule gives view rights only, so all three flags are false.
        val viewed = Col.create(Cal.admin, "$tag для чтения").also { Col.grant(Cal.admin, it, Col.rule("user", user)) }
        assertEquals(listOf(false, false, false), model.opened(viewed).permissions())
        // The guest gets no detail until a public rule is added, and even then has no rights
        // beyond reading.
        val guest = model(signedIn = false)
        guest.opened(viewed)
        assertEquals(null, guest.detail)
        Col.grant(Cal.admin, viewed, Col.rule("public", null))
        assertEquals(listOf(false, false, false), guest.opened(viewed).permissions())
    }

    @Test
    fun accessRulesAreCheckedAndOnlyTheOwnerAppointsManagers() {
        // The user receives a manage rule from the admin, so the user can open access but
        // can_delegate is false.
        val id = Col.create(Cal.admin, "$tag доступ").also { Col.grant(Cal.admin, it, Col.rule("user", user, "manage")) }
        val model = model().opened(id)
        model.showAccess()
        model.settle()
        assertEquals(false, model.access!!.getBoolean("can_delegate"))
        // Each attempt reads the revision from the current model.access, sends the given rules and
        // then settles.
        fun save(vararg rules: CollectionRule) = model.saveAccess(JSONObject().put("expected_revision", model.access!!.getLong("revision"))
            .put("grants", JSONArray(rules.map { it.json() }))).also { model.settle() }
        val manager = CollectionRule("manage", Recipient("user", user), emptyList())
        val club = Grp.create(Cal.user, "$tag клуб")
        // Adding a group as a second manager is refused because only the owner appoints managers,
        // and the access panel stays open.
        save(manager, CollectionRule("manage", Recipient("group", club), emptyList()))
        assertEquals(listOf("Управляющих доступом назначает только владелец коллекции.", "access"), listOf(model.message, model.panel))
        // A public rule may only view and may not carry conditions; a rule may carry at most three
        // conditions, so four are refused.
        save(manager, CollectionRule("edit", Recipient("public", ""), emptyList()))
        assertEquals("Публичный доступ возможен только для просмотра и без условий.", model.message)
        save(manager, CollectionRule("view", Recipient("group", club), List(4) { Recipient("group", club) }))
        assertEquals("Не больше трёх условий в правиле.", model.message)
        // Keeping the manager and adding a public view rule is accepted, leaving the rules manage
        // and view in Db.
        save(manager, CollectionRule("view", Recipient("public", ""), emptyList()))
        assertEquals(listOf("detail", listOf("manage", "view")), listOf(model.panel, Db.locked { Collections.all[id]!!.rules.map { it.action } }))
    }

    @Test
    fun aTripTakesTwoToTenPointsNineWithTheReturnAndDropsThemWhenAccessGoes() {
        val id = Col.create(Cal.user, "$tag поездка")
        // Eleven places named 00 to 10, each 0.001 degrees further north: 59.900, 59.901 … 59.910.
        Col.link(Cal.user, id, *Array(11) { Col.place(Cal.user, "$tag точка %02d".format(it), 59.9 + it / 1000.0) })
        val trip = CollectionTripViewModel().also { it.bind(account(), "user") }
        // The trip model has two flags to wait on, busy and checking.
        fun settle() = until { !trip.busy && !trip.checking }
        trip.open(id)
        settle()
        trip.rows.take(10).forEach(trip::toggle)
        // An eleventh pick is refused, and selected stays at ten.
        trip.toggle(trip.rows[10])
        assertEquals(10, trip.selected.size)
        assertTrue(trip.message!!.startsWith("Не больше 10 точек"))
        // With ten points selected, a return to the start is refused and roundTrip stays false.
        trip.loop(true)
        assertEquals(listOf(false, "Для возврата к началу оставьте не больше 9 выбранных объектов."), listOf(trip.roundTrip, trip.message))
        // Removing index 9 leaves nine points, so the loop is accepted; picking row 10 is then
        // refused and the count stays at nine.
        trip.remove(9)
        trip.loop(true)
        trip.toggle(trip.rows[10])
        assertEquals(listOf(true, 9), listOf(trip.roundTrip, trip.selected.size))
        var opened: Pair<List<RoutePoint>, Boolean>? = null
        // The ready callback receives the points and the loop flag; afterwards the trip's id is
        // null.
        trip.refresh(ready = { points, loop -> opened = points to loop })
        until { opened != null }
        assertEquals(listOf(9, true, null), listOf(opened!!.first.size, opened!!.second, trip.id))
        trip.open(id)
        settle()
        trip.toggle(trip.rows[0])
        // The link of the first selected point is deleted directly with the current revision, so
        // the refresh must drop the whole selection and leave the route unchanged.
        Cal.call(Cal.user, "collections/$id/links/${trip.rows[0].getString("id")}", "DELETE",
            JSONObject().put("expected_revision", Cal.call(Cal.user, "collections/$id").getJSONObject("collection").getLong("revision")))
        trip.refresh()
        until { !trip.busy }
        assertEquals(emptyList<RoutePoint>(), trip.selected)
        assertTrue(trip.message!!.endsWith("Выберите объекты заново; маршрут не изменён."))
    }
}
