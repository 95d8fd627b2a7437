/*
 * Runs the group screens end to end with Compose UI tests on Robolectric. MainActivity starts
 * after a saved login, and other users' groups, people and roles are prepared through Cal calls
 * before any screen is touched. Grp wraps those calls; act and role first read the group's current
 * revision so that each change carries it. The ComposeTestRule extensions wait up to 20 s for
 * nodes to show, vanish or become enabled before acting, and awaitState runs the looper for state
 * that no node shows. Each GroupJobsTest case opens Профиль › Группы from the map, works through
 * one job, then checks records read from Db under Db.locked.
 */
package online.elvotro.mapka.preview

import android.content.ClipboardManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.util.UUID
import online.elvotro.mapka.standin.Db
import online.elvotro.mapka.standin.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Group data arranged through the app's own client, as other phones would; people are added to the stand-in. */
internal object Grp {
    /** A new verified person named [name]: their id, email and token. */
    fun person(name: String): Triple<String, String, String> {
        // A random address keeps each person unique however often the tests run.
        val email = "${UUID.randomUUID()}@map.example"
        val user = Db.locked { User(Db.id(), email, name, false, true, Db.hash("пароль-для-теста")).also { Db.users[it.id] = it } }
        // The token comes from a real login with the password that was just hashed.
        return Triple(user.id, email, Cal.login(email, "пароль-для-теста"))
    }

    /**
     * The client picks the group id; by default the group is open and not listed.
     */
    fun create(token: String, name: String, mode: String = "open", listed: Boolean = false): String = Cal.call(token, "groups", "POST",
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("description", "").put("join_mode", mode).put("listed", listed),
    ).getJSONObject("group").getString("id")

    fun get(token: String, id: String): JSONObject = Cal.call(token, "groups/$id").getJSONObject("group")

    /**
     * Reads the group first so expected_revision is current; put changes extra in place, so a
     * shared JSONObject would carry action and revision into later uses.
     */
    fun act(token: String, id: String, action: String, extra: JSONObject = JSONObject()): JSONObject = Cal.call(token, "groups/$id", "POST",
        extra.put("action", action).put("expected_revision", get(token, id).getLong("revision"))).getJSONObject("group")

    /** A role of [id] created by its owner and assigned to [user]; returns the definition's name. */
    fun role(owner: String, id: String, name: String, user: String): String {
        // Created against the group's current revision; the answer is the whole group, including
        // its definitions.
        val group = Cal.call(owner, "groups/$id/definitions", "POST", JSONObject().put("name", name).put("kind", "role").put("active", true)
            .put("group_revision", get(owner, id).getLong("revision"))).getJSONObject("group")
        // Picks the new definition by name, so names must be unique within the group.
        val definition = group.getJSONArray("definitions").objects().first { it.getString("name") == name }
        // The assignment carries the definition's revision, the group revision from the creation
        // answer, and an empty value.
        Cal.call(owner, "groups/$id/assignments", "POST", JSONObject().put("definition_id", definition.getString("id"))
            .put("expected_revision", definition.getLong("revision")).put("user_id", user).put("value", "")
            .put("group_revision", group.getLong("revision")))
        return name
    }

    /**
     * Six characters of a UUID, put into every name so that text matches find only this test's
     * rows.
     */
    fun tag() = UUID.randomUUID().toString().take(6)
}

internal fun ComposeTestRule.showsText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    // Waits until a match exists, since onFirst fails when the tree has no match.
    awaitShown(hasText(text, substring))
    return onAllNodes(hasText(text, substring)).onFirst()
}

/** Taps the first node showing [text] once it is enabled. */
internal fun ComposeTestRule.tapsText(text: String, substring: Boolean = false) {
    awaitShown(hasText(text, substring) and isEnabled())
    // Scrolling fails for nodes outside a scrollable container, so its error is ignored and the
    // click still happens.
    onAllNodes(hasText(text, substring) and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

internal fun ComposeTestRule.fillField(label: String, text: String, index: Int = 0) {
    // Waits until more than index matching fields exist, so index 1 waits for a second field with
    // the same label.
    waitUntil("«$label» field", 20_000) { onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(hasText(label) and hasSetTextAction())[index].performScrollTo().performTextReplacement(text)
}

/** A control labelled [label] on the card that names [name]. */
internal fun onCard(name: String, label: String): SemanticsMatcher = hasText(label) and hasParent(hasAnyChild(hasText(name)))

internal fun ComposeTestRule.tapOnCard(name: String, label: String) {
    awaitShown(onCard(name, label) and isEnabled())
    // onNode needs exactly one match, so the card's name must be unique on screen.
    onNode(onCard(name, label) and isEnabled()).performScrollTo().performClick()
}

/**
 * Both waits count matches in the merged semantics tree and fail after 20 s.
 */
internal fun ComposeTestRule.awaitGone(matcher: SemanticsMatcher) = waitUntil("gone", 20_000) { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

internal fun ComposeTestRule.awaitShown(matcher: SemanticsMatcher) = waitUntil("shown", 20_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the map, the home screen and the saved login's verification, after which the stores are bound to it. */
internal fun ComposeTestRule.awaitSignedIn(activity: () -> MainActivity) {
    awaitMap(activity)
    // Reads the same AccountViewModel that the activity owns, through its ViewModelProvider.
    awaitState("signed in") { ViewModelProvider(activity())[AccountViewModel::class.java].verified }
}

/** Waits for app state that no node shows, letting the main looper run between looks. */
internal fun ComposeTestRule.awaitState(what: String, condition: () -> Boolean) = waitUntil(what, 20_000) { waitForIdle(); condition() }

/** The back arrow of the topmost panel. */
internal fun ComposeTestRule.backArrow() = onAllNodes(hasContentDescription("Назад")).onLast().performClick()

/** The group jobs of issue 7, each from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    // Order 0 wraps the compose rule, so the login is saved before MainActivity starts.
    @get:Rule(order = 0)
    val login = SavedLogin()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // A fresh tag per test, since JUnit builds a new instance for each.
    private val tag = Grp.tag()
    // Looked up on each use, inside Db.locked.
    private val userId get() = Db.locked { Db.userByEmail("user@map.example")!!.id }

    /** Starts on the map and opens Профиль › Группы. */
    private fun groups() {
        rule.awaitSignedIn { rule.activity }
        rule.onNodeWithText("Профиль").performClick()
        rule.tapsText("Группы")
    }

    private fun reopen() {
        // Returns to the profile and opens Группы again, so the next job starts from the list.
        rule.backArrow()
        rule.tapsText("Группы")
    }

    private fun openById(id: String) {
        rule.fillField("Идентификатор группы", id)
        rule.tapsText("Открыть по идентификатору")
    }

    // Counts every node containing text, so a row counts once only if no other node repeats its
    // text.
    private fun rows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun browsesMineAndDiscoverPagesRefreshesAndOpensById() {
        // 51 listed groups carrying the tag; the counts below show 50 on the first page and the
        // 51st after Ещё.
        repeat(51) { Grp.create(Cal.admin, "0 $tag каталог $it", listed = true) }
        // An invite-only group that invites the signed-in user, shown among their own groups with
        // an invitation mark.
        Grp.create(Cal.admin, "$tag зовёт", "invite").also { Grp.act(Cal.admin, it, "invite", JSONObject().put("email", "user@map.example")) }
        // Request mode and not listed, so the test reaches it by id.
        val hidden = Grp.create(Cal.admin, "$tag скрытая", "request")
        groups()
        rule.showsText("$tag зовёт")
        rule.showsText("Приглашение")
        rule.tapsText("Общие")
        rule.waitUntil(20_000) { rows("0 $tag каталог") == 50 }
        rule.tapsText("Ещё")
        rule.waitUntil(20_000) { rows("0 $tag каталог") == 51 }
        Grp.create(Cal.admin, "0 $tag а новая", listed = true)
        // After Обновить the new group appears without leaving the page.
        rule.tapsText("Обновить")
        rule.showsText("0 $tag а новая")
        // The list asked for again while «Ещё» loads, as «Группы» on the profile does, keeps the rows.
        val model = ViewModelProvider(rule.activity)[GroupsViewModel::class.java]
        rule.runOnUiThread { model.refresh(true); model.show() }
        rule.waitUntil(20_000) { rows("0 $tag каталог") == 51 }
        // The unlisted group, opened by id, offers a join request.
        openById(hidden)
        rule.showsText("$tag скрытая")
        rule.showsText("Подать заявку")
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun opensAGroupCopiesItsIdAndShowsItsObjects() {
        val id = Grp.create(Cal.admin, "$tag открытая")
        // The user joins through the API first, so the card opens as a member's.
        Grp.act(Cal.user, id, "join")
        val title = "$tag объект группы"
        // A group-owned object created by the admin, which the group's objects view must list.
        Cal.call(Cal.admin, "objects", "POST", JSONObject().put("id", UUID.randomUUID().toString())
            .put("type_id", "7fda124c-0596-4c55-9c64-53799b0e33fd").put("type_version", 1).put("category_id", JSONObject.NULL)
            .put("point", JSONObject().put("latitude", 59.93).put("longitude", 30.32)).put("values", JSONObject().put("title", title))
            .put("owner_group_id", id))
        groups()
        rule.tapsText("$tag открытая")
        rule.showsText("Участник")
        rule.tapsText("Скопировать идентификатор группы")
        // Reads what the copy button put on the system clipboard.
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(id, clip)
        rule.tapsText("Объекты группы")
        rule.showsText(title)
        // Opening the objects leaves the group card, so its copy button goes away.
        rule.awaitGone(hasText("Скопировать идентификатор группы"))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun createsAGroup() {
        groups()
        rule.tapsText("Создать группу")
        rule.fillField("Название", "$tag новая группа")
        rule.fillField("Описание", "Для прогулок")
        // Picks invite mode and then free joining, so the saved mode is open after a switch.
        rule.tapsText("По приглашениям")
        rule.tapsText("Свободное вступление")
        // Flips the catalog switch found beside its label; afterwards the hint about any signed-in
        // user appears.
        rule.onNode(isToggleable() and hasParent(hasAnyChild(hasText("Показывать в каталоге", substring = true)))).performScrollTo().performClick()
        rule.showsText("Любой вошедший пользователь", substring = true)
        rule.tapsText("Создать группу")
        rule.showsText("Вы владелец")
        // Read back by name; single fails if the name was stored twice.
        val group = Db.locked { Db.groups.values.single { it.name == "$tag новая группа" } }
        // Mode open, listing on, the description, and the signed-in user as owner.
        assertEquals(listOf("open", true, "Для прогулок", userId), listOf(group.joinMode, group.listed, group.description, group.owner))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun joinsRequestsAcceptsDeclinesCancelsAndLeaves() {
        val open = Grp.create(Cal.admin, "$tag свободная")
        val request = Grp.create(Cal.admin, "$tag по заявкам", "request")
        val invites = listOf("$tag приглашает", "$tag зовёт").map { name ->
            Grp.create(Cal.admin, name, "invite").also { Grp.act(Cal.admin, it, "invite", JSONObject().put("email", "user@map.example")) }
        }
        groups()
        rule.tapsText("$tag приглашает")
        // Accepting makes the user a member, as the leave button shows.
        rule.tapsText("Принять приглашение")
        rule.showsText("Выйти из группы")
        // A role assigned by the owner through the API while the card is open; it appears after
        // Обновить состояние.
        val role = Grp.role(Cal.admin, invites[0], "Дежурный $tag", userId)
        rule.tapsText("Обновить состояние")
        rule.showsText("$role: назначено")
        rule.tapsText("Выйти из группы")
        // Leaving asks for confirmation first.
        rule.tapsText("Подтвердить")
        rule.showsText("Не участник")
        reopen()
        rule.tapsText("$tag зовёт")
        // Declining the second invitation also ends in the non-member state.
        rule.tapsText("Отказаться")
        rule.showsText("Не участник")
        reopen()
        openById(request)
        rule.tapsText("Подать заявку")
        // A request can be withdrawn before it is handled, which brings back the join button.
        rule.tapsText("Отменить заявку")
        rule.showsText("Подать заявку")
        reopen()
        openById(open)
        rule.tapsText("Вступить")
        rule.showsText("Выйти из группы")
        // The declined invitation leaves no member record at all, while the open group holds a
        // member.
        assertEquals(listOf(null, "member"), listOf(invites[1], open).map { Db.locked { Db.groups[it]!!.members[userId]?.status } })
    }

    @Test
    @SignedIn("admin@map.example", "mapka-admin-2025")
    fun theOwnerModeratesMembersEditsArchivesAndTransfers() {
        val id = Grp.create(Cal.admin, "$tag управляемая", "request")
        // Four extra people: two who request to join, one to invite by email, and two approved
        // members for blocking and removal.
        val (anna, _, annaToken) = Grp.person("Аня $tag")
        val (_, _, boryaToken) = Grp.person("Боря $tag")
        val (_, veraEmail, _) = Grp.person("Вера $tag")
        Grp.act(annaToken, id, "join")
        Grp.act(boryaToken, id, "join")
        listOf("Гоша $tag", "Дина $tag").forEach { name ->
            val (person, _, token) = Grp.person(name)
            Grp.act(token, id, "join")
            // Each of these is approved through the API, so they are members before the screen
            // opens.
            Grp.act(Cal.admin, id, "approve", JSONObject().put("user_id", person))
        }
        groups()
        openById(id)
        rule.tapOnCard("Аня $tag", "Принять")
        val permission = isToggleable() and hasParent(hasAnyChild(hasText("Аня $tag")))
        rule.awaitShown(permission)
        // The switch beside the accepted person's name; the wait below checks that it set
        // canCreate.
        rule.onNode(permission).performScrollTo().performClick()
        rule.waitUntil(20_000) { Db.locked { Db.groups[id]!!.members[anna]!!.canCreate } }
        rule.tapOnCard("Боря $tag", "Отклонить")
        rule.awaitGone(hasText("Боря $tag"))
        rule.fillField("E-mail приглашаемого", veraEmail)
        rule.tapsText("Пригласить")
        // The invitation appears as a card that can be withdrawn.
        rule.tapOnCard("Вера $tag", "Отменить")
        rule.awaitGone(hasText("Вера $tag"))
        rule.tapOnCard("Гоша $tag", "Заблокировать")
        rule.tapsText("Подтвердить")
        // Blocking asks for confirmation; unblocking then removes the person from the list
        // entirely.
        rule.tapOnCard("Гоша $tag", "Разблокировать")
        rule.awaitGone(hasText("Гоша $tag"))
        rule.tapOnCard("Дина $tag", "Удалить")
        rule.tapsText("Подтвердить")
        rule.awaitGone(hasText("Дина $tag"))
        rule.tapsText("Настройки группы")
        rule.fillField("Название", "$tag переименована")
        rule.tapsText("Сохранить настройки")
        rule.showsText("Изменения сохранены.")
        rule.tapsText("Архивировать группу")
        rule.tapsText("Подтвердить")
        // Archiving and restoring each need confirmation; restoring brings the archive button
        // back.
        rule.showsText("Группа в архиве")
        rule.tapsText("Восстановить группу")
        rule.tapsText("Подтвердить")
        rule.showsText("Архивировать группу")
        // Handing over ownership turns the admin into a member with a leave button.
        rule.tapOnCard("Аня $tag", "Передать")
        rule.tapsText("Подтвердить")
        rule.showsText("Выйти из группы")
        val group = Db.locked { Db.groups[id]!! }
        // The new owner, the new name and an active group are all stored.
        assertEquals(listOf(anna, "$tag переименована", false), listOf(group.owner, group.name, group.archived))
    }

    @Test
    @SignedIn("admin@map.example", "mapka-admin-2025")
    fun theOwnerCreatesRenamesSwitchesAndAssignsRolesAndProperties() {
        val id = Grp.create(Cal.admin, "$tag роли")
        val (_, _, evaToken) = Grp.person("Ева $tag")
        Grp.act(evaToken, id, "join")
        groups()
        openById(id)
        // The first Название field belongs to the new-definition form.
        rule.fillField("Название", "Дежурный $tag")
        rule.tapsText("Добавить определение")
        rule.awaitShown(hasText("Выключить определение"))
        // Index 1 is the rename field that the new definition adds below the form.
        rule.fillField("Название", "Старший $tag", index = 1)
        rule.tapsText("Переименовать")
        rule.showsText("Старший $tag")
        rule.tapsText("Выключить определение")
        // Switching off and on again leaves the definition active, as the final check expects.
        rule.tapsText("Включить определение")
        rule.showsText("Выключить определение")
        // Picks the first clickable Администратор entry, then the last entry naming the joined
        // person, for the assignment.
        rule.onAllNodes(hasText("Администратор") and hasClickAction())[0].performScrollTo().performClick()
        rule.onAllNodes(hasText("Ева $tag")).onLast().performClick()
        rule.tapsText("Назначить")
        rule.tapsText("Отозвать назначение")
        // The revoke removes the role assignment, so only the property's assignment is left at the
        // end.
        rule.awaitGone(hasText("Отозвать назначение"))
        rule.fillField("Название", "Район $tag")
        rule.tapsText("Роль")
        // Switches the kind from role to property, which adds a Значение field for the assignment.
        rule.tapsText("Свойство")
        rule.tapsText("Добавить определение")
        rule.awaitShown(hasText("Значение") and hasSetTextAction())
        rule.fillField("Значение", "Центр")
        // The last Назначить belongs to the property added just now.
        rule.onAllNodes(hasText("Назначить")).onLast().performScrollTo().performClick()
        rule.showsText("Администратор: Центр")
        val definitions = Db.locked { Db.definitions.values.filter { it.groupId == id }.map { it.name to it.active } }
        // The renamed role first and the property second, both active.
        assertEquals(listOf("Старший $tag" to true, "Район $tag" to true), definitions)
        val admin = Db.locked { Db.userByEmail("admin@map.example")!!.id }
        // Only the admin's Центр value remains for this group's definitions.
        assertEquals(listOf(admin to "Центр"), Db.locked { Db.assignments.filter { Db.definitions[it.definitionId]?.groupId == id }.map { it.userId to it.value } })
    }
}
