/*
 * Checks ObjectsViewModel against the server's object rules: per-field access, refused actions,
 * manually edited addresses and the category filter limit. Each test builds a fresh model through
 * model() and drives it through act. Assertions therefore read state only after the model stops
 * being busy. Effects on the server are read back with Cal.call, sometimes under another account.
 */
package online.elvotro.mapka.preview

import java.util.UUID
import online.elvotro.mapka.standin.Db
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the object jobs rest on: an ObjectsViewModel bound to a signed-in account, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ObjectsRulesTest {
    /**
     * JUnit creates a new instance for every test method, so this runs once before each test.
     */
    init { StandIn.begin() }

    private fun model(): ObjectsViewModel = ObjectsViewModel().apply { bind(phone("user@map.example", "mapka-user-2025"), "user") }

    /** Runs [action] on the model and waits until it is done. */
    private fun ObjectsViewModel.act(action: ObjectsViewModel.() -> Unit) {
        // The wait on busy lets the assertions after act see the finished job instead of the state
        // from before it.
        action()
        until { !busy }
    }

    @Test
    fun aFieldRuleOpensItsFieldAndDropsRulesOfFieldsNoLongerCustom() {
        val model = model()
        val id = Places.create(Cal.user, "Поле для администратора")
        model.act { open(id) }
        model.act { showAccess() }
        val access = model.access!!
        val levels = access.getJSONObject("field_access")
        val read = levels.keys().asSequence().associateWith { levels.getJSONObject(it).getString("read") }
        // The added pair overrides whatever edit level the server sent for title, so after the
        // save only the owner may edit it.
        val edit = levels.keys().asSequence().associateWith { levels.getJSONObject(it).getString("edit") } + ("title" to "owner")
        val admin = Recipient("user", Db.userByEmail("admin@map.example")!!.id)
        // A rule left over from a field whose reading is no longer custom.
        val stale = ObjectAccessRule("kind", "view", admin)
        // The stale rule is passed in among the existing rules. The grants asserted below show
        // that it was dropped while the new description rule was kept.
        val change = prepareObjectAccessChange(objects(access.getJSONArray("fields")), read, edit, listOf(stale),
            ObjectAccessRule("description", "edit", admin), "", true, true)
        model.act { saveAccess(change.payload(access.getLong("revision"))) }
        assertEquals("detail", model.panel)
        val grants = Cal.call(Cal.user, "objects/$id/access").getJSONObject("access").getJSONArray("grants").objects()
        // The kind rule is gone, and description now carries a view grant followed by an edit
        // grant.
        assertEquals(listOf("" to "edit", "description" to "view", "description" to "edit"), grants.map { it.getString("field_key") to it.getString("action") })
        Cal.call(Cal.admin, "objects/$id", "PATCH", JSONObject().put("expected_revision", 1).put("values", JSONObject().put("description", "Дополнено")))
        val title = runCatching {
            // Revision 2 is the one the admin's description edit left behind. This refusal
            // therefore comes from the owner-only title rule, not from a stale revision.
            Cal.call(Cal.admin, "objects/$id", "PATCH", JSONObject().put("expected_revision", 2).put("values", JSONObject().put("title", "Чужое")))
        }.exceptionOrNull() as AccountProblem
        assertEquals(400 to "Нельзя изменить поле «Название».", title.status to title.message)
    }

    @Test
    fun failedActionsSayWhatFailedAndACardRefusedIsWithdrawn() {
        val model = model()
        model.act { beginCreate(59.93, 30.31) }
        assertTrue(model.types.isNotEmpty())
        // No type chosen: the save fails before any request.
        model.act { save(null, JSONObject(), 59.93, 30.31) }
        assertEquals("Не удалось выполнить действие. Проверьте соединение и повторите.", model.message)
        model.act { open(Places.seed(1)) }
        assertFalse(model.detail!!.permitted("edit"))
        model.act { edit() }
        assertEquals("detail", model.panel)
        model.act { delete() }
        // A refused delete withdraws the card: the panel switches to the notice, detail clears and
        // the owner-only message shows.
        assertEquals(listOf("notice", null, "Удалить объект может только владелец."), listOf(model.panel, model.detail, model.message))
    }

    @Test
    fun aManualAddressIsReplacedByALookupOnlyWhenConfirmed() {
        val model = model()
        val point = addressPoint(59.9391, 30.3158)
        val manual = JSONObject().put("text", "Во дворе, за аркой").put("source", "manual").put("manually_edited", true)
            .put("landmark", "").put("source_point", point)
        val id = Places.create(Cal.user, "С ручным адресом") { put("address", manual) }
        val found = parseAddressSuggestion(JSONObject().put("found", true)
            .put("suggestion", JSONObject().put("display_name", "Невский проспект, 90").put("detail_level", "house")), point)
        // The lookup only suggests a replacement for the manual address.
        val draft = AddressDraft.from(manual).receive(found, point)
        assertEquals("Во дворе, за аркой", draft.text)
        model.act { open(id) }
        model.act { edit() }
        // Sending the found address without the confirmation flag must end in a conflict rather
        // than overwrite the manual text.
        model.act { save(null, JSONObject(), 59.9391, 30.3158, addressPatch = JSONObject().put("address", found)) }
        assertTrue(model.conflict)
        model.act { open(id) }
        model.act { edit() }
        val patch = JSONObject()
        // The flag is added only when writeTo returns true, and the final assertion depends on
        // that here.
        if (draft.useSuggestion(point).writeTo(patch, point, false)) patch.put("confirm_address_replace", true)
        model.act { save(null, JSONObject(), 59.9391, 30.3158, addressPatch = patch) }
        assertEquals("Невский проспект, 90", model.detail!!.getJSONObject("address").getString("text"))
    }

    @Test
    fun atMostAHundredCategoriesAreFiltered() {
        val model = ObjectsViewModel()
        val ids = List(101) { UUID.randomUUID().toString() }
        // This model is never bound, so the limit is enforced locally and only 100 of the 101 ids
        // are kept.
        ids.forEach(model::filterCategory)
        assertEquals(100 to "Можно выбрать не более 100 категорий.", model.categoryFilter.size to model.catalogError)
        // The server refuses the same 101 ids with status 400, even for a request sent without an
        // account.
        val refused = runCatching { Cal.call(null, "objects?scope=all&ownership=all&categories=" + ids.joinToString(",")) }.exceptionOrNull()
        assertEquals(400, (refused as AccountProblem).status)
    }
}
