/*
 * Checks GroupsViewModel's handling of server answers without any screen. Each test signs in an
 * AccountViewModel through phone, binds a new GroupsViewModel to it, and runs the main looper
 * after each call until busy clears. Changes made behind the model's back with Grp show how a
 * stale revision, a refused action or an unknown user is reported in message. They also show
 * whether group keeps the open card.
 */
package online.elvotro.mapka.preview

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import online.elvotro.mapka.standin.Db
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, as the phone would between taps. */
internal fun until(condition: () -> Boolean) {
    // A 20 s wall-clock limit; when it runs out, check throws IllegalStateException.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Не дождались" }
        // idle runs every task queued on the main looper for now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** An account view model signed in through its own login. */
internal fun phone(email: String, password: String) = AccountViewModel(ApplicationProvider.getApplicationContext()).apply {
    // Waits for the stored login to be read before logging in.
    until { !busy }
    login(email, password)
    until { verified }
}

/** The rules the group jobs rest on: revisions, who may do what, and which answers keep the card open. */
@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    init { StandIn.begin() }

    private val tag = Grp.tag()

    private fun model(email: String = "user@map.example", password: String = "mapka-user-2025") =
        GroupsViewModel().also { it.bind(phone(email, password), email) }

    private fun GroupsViewModel.settle() = apply { until { !busy } }

    /**
     * open followed by settle, so the card has loaded before the next call.
     */
    private fun GroupsViewModel.opened(id: String) = apply { open(id); settle() }

    @Test
    fun aStaleRevisionIsRefusedWithTheCardKeptUntilItIsReloaded() {
        val id = Grp.create(Cal.user, "$tag версия")
        val model = model().opened(id)
        // Renames the group through the API, which moves its revision past the one the model
        // holds.
        Grp.act(Cal.user, id, "settings", JSONObject().put("name", "$tag другая").put("description", "").put("join_mode", "open").put("listed", false))
        model.action("invite", JSONObject().put("email", "admin@map.example")).also { model.settle() }
        assertEquals("Данные изменились. Загрузите актуальную версию.", model.message)
        // The refused model keeps the old name, so the card was not reloaded.
        assertEquals("$tag версия", model.group!!.getString("name"))
        // Reopening loads the current revision, and the same invite then succeeds.
        model.opened(id).action("invite", JSONObject().put("email", "admin@map.example")).also { model.settle() }
        assertEquals("Изменения сохранены.", model.message)
        assertEquals("invited", Db.locked { Db.groups[id]!!.members[Db.userByEmail("admin@map.example")!!.id]!!.status })
    }

    @Test
    fun outsidersGetOnlyTheJoinCardAndOnlyTheOwnerGivesRoles() {
        val id = Grp.create(Cal.admin, "$tag чужая", "request")
        val model = model().opened(id)
        // An outsider's card carries neither members nor definitions.
        assertFalse(model.group!!.has("members") || model.group!!.has("definitions"))
        model.action("join").also { model.settle() }
        assertEquals("requested", model.group!!.getString("status"))
        // Approved through the API, so the user is a member but not the owner.
        Grp.act(Cal.admin, id, "approve", JSONObject().put("user_id", Col.userId("user@map.example")))
        model.opened(id).definition(JSONObject().put("name", "Своя роль").put("kind", "role").put("active", true))
        model.settle()
        // A member's definition is refused, the card is closed and the list panel shows again.
        assertEquals(listOf(null, "list", "Роли и свойства назначает только владелец группы."), listOf(model.group, model.panel, model.message))
    }

    @Test
    fun anArchivedGroupTakesOnlyRestoreAndABadEmailKeepsTheCard() {
        val id = Grp.create(Cal.user, "$tag архив")
        val model = model().opened(id)
        // An unknown email is refused, yet the card stays, so the next actions use it.
        model.action("invite", JSONObject().put("email", "nobody@map.example")).also { model.settle() }
        assertEquals("Пользователь с таким email не найден.", model.message)
        model.action("archive").also { model.settle() }
        model.action("invite", JSONObject().put("email", "admin@map.example")).also { model.settle() }
        // While the group is archived, invite is refused as unavailable; restore is accepted.
        assertEquals("Действие недоступно в текущем состоянии группы.", model.message)
        model.action("restore").also { model.settle() }
        assertEquals(false, model.group!!.getBoolean("archived"))
    }

    @Test
    fun assignmentsNeedAnActiveDefinitionAndAStillCurrentOne() {
        val id = Grp.create(Cal.user, "$tag роли")
        val model = model().opened(id)
        // Created inactive, so the assignment has to fail on that.
        model.definition(JSONObject().put("name", "Гид").put("kind", "role").put("active", false)).also { model.settle() }
        val definition = model.group!!.getJSONArray("definitions").getJSONObject(0)
        fun assign(revision: Long) = model.assign(JSONObject().put("definition_id", definition.getString("id"))
            .put("expected_revision", revision).put("user_id", Col.userId("user@map.example")).put("value", "")).also { model.settle() }
        assign(definition.getLong("revision"))
        assertEquals("Определение выключено.", model.message)
        // One past the definition's revision: the stale-data message comes instead of the inactive
        // one, so the revision is compared first.
        assign(definition.getLong("revision") + 1)
        assertEquals("Данные изменились. Загрузите актуальную версию.", model.message)
    }

    @Test
    fun signedOutListsAreRefusedLocally() {
        // A fresh account that never signed in, bound as guest.
        val model = GroupsViewModel().apply { bind(AccountViewModel(ApplicationProvider.getApplicationContext()), "guest") }
        model.show()
        assertEquals("Для работы с группами войдите в аккаунт.", model.message)
        // No rows appear alongside the refusal.
        assertEquals(emptyList<JSONObject>(), model.rows)
    }
}
