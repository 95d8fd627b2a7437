package online.elvotro.mapka.preview

import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.util.UUID
import online.elvotro.mapka.standin.Collections
import online.elvotro.mapka.standin.Db
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

/** Collection data arranged through the app's own client, as other phones would. */
internal object Col {
    /** The seeded public places, in the stand-in's order: 0 Колоннада собора (59.9343, 30.3351), 1 Дворцовая площадь, … */
    fun seed(index: Int) = UUID.nameUUIDFromBytes("seed-object-$index".toByteArray()).toString()

    /**
     * Posts a new collection under a random UUID and returns its ID. owner_group_id is sent only
     * when a group is given; otherwise the key is left out.
     */
    fun create(token: String, name: String, group: String? = null): String = Cal.call(token, "collections", "POST",
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("description", "").apply { group?.let { put("owner_group_id", it) } },
    ).getJSONObject("collection").getString("id")

    private fun revision(token: String, id: String) = Cal.call(token, "collections/$id").getJSONObject("collection").getLong("revision")

    /**
     * Fetches the revision again before every PUT rather than once, so each link request carries
     * the value current at that moment.
     */
    fun link(token: String, id: String, vararg objects: String) = objects.forEach {
        Cal.call(token, "collections/$id/links/$it", "PUT", JSONObject().put("expected_revision", revision(token, id)))
    }

    /**
     * Builds one grant with an empty value and no conditions. A null id is sent as JSON null (for
     * the public kind), not left out.
     */
    fun rule(kind: String, id: String?, action: String = "view") = JSONObject().put("principal_kind", kind)
        .put("principal_id", id ?: JSONObject.NULL).put("value", "").put("action", action).put("conditions", JSONArray())

    /**
     * Sends the whole grants list with the access revision just read, so the rules given here are
     * the full set in the request.
     */
    fun grant(token: String, id: String, vararg rules: JSONObject) {
        val revision = Cal.call(token, "collections/$id/access").getJSONObject("access").getLong("revision")
        Cal.call(token, "collections/$id/access", "PUT", JSONObject().put("expected_revision", revision).put("grants", JSONArray(rules.toList())))
    }

    /** A personal point object of [token]'s user. */
    fun place(token: String, title: String, latitude: Double = 59.94, longitude: Double = 30.31): String = Cal.call(token, "objects", "POST",
        JSONObject().put("id", UUID.randomUUID().toString()).put("type_id", "7fda124c-0596-4c55-9c64-53799b0e33fd").put("type_version", 1)
            .put("category_id", JSONObject.NULL).put("point", JSONObject().put("latitude", latitude).put("longitude", longitude))
            .put("values", JSONObject().put("title", title)),
    ).getJSONObject("object").getString("id")

    /**
     * The !! throws when no user has that email.
     */
    fun userId(email: String) = Db.locked { Db.userByEmail(email)!!.id }
}

/** Picks [option] in the [index]-th single-choice button on screen. */
internal fun ComposeTestRule.chooseOption(index: Int, option: String) {
    // Counts only clickable nodes showing ▾, so an index depends on which selectors are on screen
    // at that moment; the indices in the access test shift as conditions are added.
    onAllNodes(hasText("▾") and hasClickAction())[index].performScrollTo().performClick()
    // Takes the last match, because the option's text can already be on screen elsewhere before
    // the menu opens.
    onAllNodes(hasText(option)).onLast().performClick()
}

/** The collection jobs of issue 7, each from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CollectionJobsTest {
    @get:Rule(order = 0)
    val login = SavedLogin()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val tag = Grp.tag()

    /** Starts on the map and opens Моё › Коллекции. */
    private fun collections() {
        rule.awaitSignedIn { rule.activity }
        rule.onNodeWithText("Моё").performClick()
        rule.tapsText("Коллекции")
    }

    private fun rows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    /**
     * Reads the first clipboard item's text; the !! fails when nothing has been copied.
     */
    private fun clip() = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun browsesAvailableMineAndEditablePagesAndOpensAPastedId() {
        // One collection is public, one grants edit to the signed-in user, and the third has no
        // grants at all, so it must never show.
        val public = Col.create(Cal.admin, "$tag общая").also { Col.grant(Cal.admin, it, Col.rule("public", null)) }
        Col.create(Cal.admin, "$tag для правки").also { Col.grant(Cal.admin, it, Col.rule("user", Col.userId("user@map.example"), "edit")) }
        Col.create(Cal.admin, "$tag закрытая")
        collections()
        rule.showsText("$tag общая")
        rule.showsText("$tag для правки")
        rule.tapsText("Редактируемые")
        rule.showsText("$tag для правки")
        // The public collection is not editable, so the Редактируемые list must drop it.
        rule.waitUntil(20_000) { rows("$tag общая") == 0 }
        repeat(51) { Col.create(Cal.user, "0 $tag подборка $it") }
        rule.tapsText("Мои")
        // Of the 51 own collections, the first page shows 50, and Загрузить ещё brings the 51st.
        rule.waitUntil(20_000) { rows("0 $tag подборка") == 50 }
        rule.tapsText("Загрузить ещё")
        rule.waitUntil(20_000) { rows("0 $tag подборка") == 51 }
        // Removes the 51 bulk collections from Collections.all so they do not stay in the data.
        Db.locked { Collections.all.values.removeIf { it.name.startsWith("0 $tag") } }
        // The ID is pasted with spaces around it, and the collection must still open.
        rule.fillField("Ссылка на коллекцию", " $public ")
        rule.tapsText("Открыть")
        rule.showsText("Коллекция")
        rule.showsText("$tag общая")
        assertEquals(0, rows("$tag закрытая"))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun addsAnObjectFromItsCardToCollectionsAndToANewOne() {
        val mine = Col.create(Cal.user, "$tag моя")
        rule.awaitSignedIn { rule.activity }
        rule.awaitState("the object on the map") {
            // Waits until the objects source holds features, so the map tap below lands on a
            // loaded object.
            rule.activity.map!!.style!!.getSourceAs<GeoJsonSource>("mapka-objects-source")!!.querySourceFeatures(null).isNotEmpty()
        }
        // Taps at seed 0's coordinates to open that place's card.
        rule.runOnUiThread { rule.activity.map!!.performClick(LatLng(59.9343, 30.3351)) }
        rule.tapsText("Добавить в коллекцию")
        rule.showsText("Добавить объект в коллекции")
        rule.tapOnCard("$tag моя", "Добавить ссылку")
        // After adding, the same card's button must read Уже добавлен.
        rule.awaitShown(onCard("$tag моя", "Уже добавлен"))
        rule.tapsText("Новая коллекция")
        rule.fillField("Название", "$tag новая")
        rule.tapsText("Создать и добавить выбранный объект")
        rule.showsText("Колоннада собора")
        val created = Db.locked { Collections.all.values.single { it.name == "$tag новая" } }
        // The existing collection and the newly created one must each link exactly seed 0.
        assertEquals(listOf(setOf(Col.seed(0)), setOf(Col.seed(0))), Db.locked { listOf(Collections.all[mine]!!.links, created.links) })
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun createsAGroupCollectionAndEditsIt() {
        val club = Grp.create(Cal.user, "$tag клуб")
        collections()
        rule.tapsText("Новая коллекция")
        rule.fillField("Название", "$tag клубная")
        rule.fillField("Описание", "Маршруты клуба")
        rule.chooseOption(0, "$tag клуб")
        rule.showsText("Коллекция принадлежит группе", substring = true)
        rule.tapsText("Создать коллекцию")
        rule.showsText("Коллекция группы")
        rule.tapsText("Изменить название или описание")
        rule.fillField("Название", "$tag клубная осень")
        rule.tapsText("Сохранить")
        rule.awaitGone(hasText("Сохранить"))
        rule.showsText("$tag клубная осень")
        val saved = Db.locked { Collections.all.values.single { it.name == "$tag клубная осень" } }
        // The saved collection must be owned by the club, keep its description and be at revision
        // 2 after its one edit.
        assertEquals(listOf(club, "Маршруты клуба", 2L), listOf(saved.owner.group, saved.description, saved.revision))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun theDetailPagesOpensShowsRemovesCopiesRefreshesAndDeletes() {
        val id = Col.create(Cal.user, "$tag сто")
        // Links 101 new places. Titles use %03d, so the first one is точка 000, which the test
        // opens further down.
        Col.link(Cal.user, id, *Array(101) { Col.place(Cal.user, "я $tag точка %03d".format(it)) })
        collections()
        rule.tapsText("Мои")
        rule.tapOnCard("$tag сто", "Открыть")
        // The detail page shows 100 objects at first and the 101st after Загрузить ещё.
        rule.waitUntil(20_000) { rows("$tag точка") == 100 }
        rule.tapsText("Загрузить ещё")
        rule.waitUntil(20_000) { rows("$tag точка") == 101 }
        rule.tapsText("Скопировать ссылку")
        assertEquals(id, clip())
        // The link is added on the server behind the page's back, so the place shows only after
        // Обновить.
        Col.link(Cal.user, id, Col.seed(1))
        rule.tapsText("Обновить")
        rule.showsText("Дворцовая площадь")
        rule.tapOnCard("Дворцовая площадь", "Убрать из коллекции")
        rule.showsText("Убрать объект из коллекции?")
        // Clicks the last match, the confirm dialog's button, because the card's own button has
        // the same text.
        rule.onAllNodes(hasText("Убрать из коллекции")).onLast().performClick()
        rule.awaitGone(hasText("Дворцовая площадь"))
        rule.tapOnCard("я $tag точка 000", "Открыть объект")
        rule.showsText("Изменить")
        rule.backArrow()
        rule.tapsText("Коллекции")
        rule.tapsText("Мои")
        rule.tapOnCard("$tag сто", "Открыть")
        rule.tapsText("Добавленные объекты на карте")
        rule.showsText("Коллекция: $tag сто")
        rule.onNodeWithText("Моё").performClick()
        rule.tapsText("Коллекции")
        rule.tapsText("Мои")
        rule.tapOnCard("$tag сто", "Открыть")
        rule.tapsText("Удалить всю коллекцию")
        rule.showsText("Удалить коллекцию?")
        rule.onAllNodes(hasText("Удалить коллекцию")).onLast().performClick()
        rule.showsText("Коллекция удалена. Объекты сохранены.")
        // After the delete the collection must be gone from Collections.all, while the message
        // says its objects are kept.
        assertEquals(null, Db.locked { Collections.all[id] })
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun editsAccessWithAFoundPersonAndThreeConditionsAndReloadsAfterAConflict() {
        val club = Grp.create(Cal.user, "$tag клуб")
        val group = Grp.get(Cal.user, club)
        // Defines a Гид role in the club against the group's current revision, so it can be picked
        // below as a role condition.
        Cal.call(Cal.user, "groups/$club/definitions", "POST", JSONObject().put("name", "Гид").put("kind", "role").put("active", true)
            .put("group_revision", group.getLong("revision")))
        val id = Col.create(Cal.user, "$tag с правами")
        collections()
        rule.tapsText("Мои")
        rule.tapOnCard("$tag с правами", "Открыть")
        rule.tapsText("Права доступа")
        rule.fillField("Email", "admin@map.example")
        rule.tapsText("Добавить")
        // Waits until the person lookup result is set on CollectionsViewModel before any options
        // that depend on it are picked.
        rule.awaitState("the person") { ViewModelProvider(rule.activity)[CollectionsViewModel::class.java].person != null }
        rule.chooseOption(0, "Изменение названия и состава")
        rule.chooseOption(2, "Администратор · admin@map.example")
        rule.chooseOption(4, "$tag клуб")
        rule.tapsText("Добавить условие")
        rule.chooseOption(3, "Назначенная роль")
        rule.chooseOption(4, "$tag клуб · Гид")
        rule.tapsText("Добавить условие")
        rule.chooseOption(3, "Проверяемое свойство")
        rule.chooseOption(4, "Приложение · Район")
        rule.awaitShown(hasText("Значение") and hasSetTextAction())
        rule.fillField("Значение", "Центр")
        rule.tapsText("Добавить условие")
        // After the third condition, the test expects the add-condition button to be gone.
        rule.awaitGone(hasText("Добавить условие"))
        rule.tapsText("Добавить правило")
        rule.chooseOption(0, "Просмотр")
        rule.chooseOption(1, "Все, включая гостей")
        rule.tapsText("Добавить правило")
        rule.tapsText("Сохранить доступ")
        rule.showsText("Права коллекции сохранены. Права объектов и полей не менялись.")
        val rules = Db.locked { Collections.all[id]!!.rules }
        // The saved rules must be the user rule with its three conditions followed by the public
        // rule with none.
        assertEquals(listOf("user" to 3, "public" to 0), rules.map { it.principal.kind to it.conditions.size })
        rule.tapsText("Права доступа")
        rule.showsText("Сохранить доступ")
        // Changing the grants on the server makes the editor's revision stale, so the next save
        // must offer Загрузить свежую версию.
        Col.grant(Cal.user, id, Col.rule("group", club))
        rule.tapOnCard("Все, включая гостей", "Убрать")
        rule.tapsText("Сохранить доступ")
        rule.tapsText("Загрузить свежую версию")
        // The reloaded rules show the club grant made on the server.
        rule.showsText("$tag клуб")
        rule.awaitGone(hasText("Загрузить свежую версию"))
    }

    @Test
    @SignedIn("user@map.example", "mapka-user-2025")
    fun plansATripFromCollectionPointsAndConfirmsReplacingARoute() {
        val id = Col.create(Cal.user, "$tag поездка")
        Col.link(Cal.user, id, Col.seed(0), Col.seed(1), Col.seed(2), Col.seed(3))
        // Takes RoutingViewModel from the activity's store, the same one the screens use, so the
        // test can read the route's points.
        val routing = ViewModelProvider(rule.activity)[RoutingViewModel::class.java]
        // Only toggles inside a dialog count, which leaves out the toggles on the page beneath it.
        val boxes = rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
        fun trip() {
            rule.tapsText("Мои")
            rule.tapOnCard("$tag поездка", "Открыть")
            rule.tapsText("Проложить маршрут")
            // Waits for five check boxes in the trip dialog for the four linked places.
            rule.waitUntil(20_000) { boxes.fetchSemanticsNodes().size == 5 }
        }
        collections()
        trip()
        listOf(1, 2, 3).forEach { boxes[it].performScrollTo().performClick() }
        rule.tapsText("↓")
        boxes[0].performClick()
        rule.tapsText("Продолжить")
        // The expected labels are the route built from this selection and order, ending with a
        // return to the first place.
        rule.awaitState("the route") { routing.points.size == 4 }
        assertEquals(listOf("Колоннада собора", "Дворцовая площадь", "Крепостной сквер", "Возврат: Колоннада собора"), routing.points.map { it.label })
        rule.onNodeWithText("Моё").performClick()
        rule.tapsText("Коллекции")
        trip()
        listOf(3, 4).forEach { boxes[it].performScrollTo().performClick() }
        rule.tapsText("Продолжить")
        // A route already exists, so continuing asks to replace it, and the last Продолжить is the
        // dialog's confirm button.
        rule.showsText("Заменить текущий маршрут?")
        rule.onAllNodes(hasText("Продолжить")).onLast().performClick()
        rule.awaitState("the new route") { routing.points.map { it.label } == listOf("Крепостной сквер", "Нижний парк") }
        // A stop that has left the collection fails the check, which then no longer shows as running.
        rule.onNodeWithText("Моё").performClick()
        rule.tapsText("Коллекции")
        trip()
        listOf(1, 2).forEach { boxes[it].performScrollTo().performClick() }
        // Unlinks seed 1 after it was selected, so the access check on Продолжить fails.
        Db.locked { Collections.all[id]!!.links.remove(Col.seed(1)) }
        rule.tapsText("Продолжить")
        rule.showsText("Заменить текущий маршрут?")
        rule.onAllNodes(hasText("Продолжить")).onLast().performClick()
        rule.showsText("Выберите объекты заново", substring = true)
        // The Проверяем доступ status must be gone once the check has failed.
        assertEquals(0, rows("Проверяем доступ"))
    }
}
