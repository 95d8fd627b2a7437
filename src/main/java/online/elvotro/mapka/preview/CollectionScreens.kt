/*
 * Shows a full-screen dialog for browsing, opening, creating, editing and deleting collections,
 * driven entirely by the state of CollectionsViewModel. CollectionScreens reads model.panel: null
 * shows nothing, "list" and "pick" share one listing, and "detail", "access", "new" and "edit"
 * switch to their own sub-screens. Each user action calls a model method, and the model's busy and
 * conflict flags decide which controls are enabled. Callbacks that leave the dialog, such as
 * opening an object, showing the map or planning a route, are always called after model.close().
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

@Composable
fun CollectionScreens(model: CollectionsViewModel, signedIn: Boolean, signIn: () -> Unit, openObject: (String, String) -> Unit, showMap: (String, String) -> Unit, planRoute: (String) -> Unit) {
    // With no panel set, the function returns before composing the dialog, so setting panel to
    // null is how the screen disappears.
    val panel = model.panel ?: return
    // The dialog does not use the platform's default width and does not fit system windows, so the
    // Surface fills the screen and the insets are handled by hand in the Column below.
    MapkDialog(onDismissRequest = model::close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize()) {
        // The safe-drawing and IME paddings are applied before verticalScroll, so the scrollable
        // area stays clear of system bars and the keyboard, while the page padding scrolls with
        // the content.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding().verticalScroll(rememberScrollState()).padding(MapkSpace.page), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The close control is disabled while a request runs, and a title is shown only on the
            // detail panel.
            MapkPanelHeader(model::close, !model.busy, if (panel == "detail") "Коллекция" else "")
            if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            model.message?.let { Message(it) }
            when (panel) {
                "list", "pick" -> {
                    Text(if (panel == "pick") "Добавить объект в коллекции" else "Коллекции", style = MaterialTheme.typography.headlineMedium)
                    if (panel == "list") {
                        // The "available" scope is offered to everyone, while "mine" and
                        // "editable" chips appear only for signed-in users.
                        MapkActions { MapkFilterChip(model.scope == "available", onClick = { model.choose("available") }, { Text("Доступные") }); if (signedIn) { MapkFilterChip(model.scope == "mine", onClick = { model.choose("mine") }, { Text("Мои") }); MapkFilterChip(model.scope == "editable", onClick = { model.choose("editable") }, { Text("Редактируемые") }) } }
                        // The pasted reference goes to the same model.open used for list rows, so
                        // it must be a collection id, which is also what "Скопировать ссылку"
                        // copies.
                        val ref = remember { mutableStateOf("") }; OutlinedTextField(ref.value, { ref.value = it }, Modifier.fillMaxWidth(), label = { Text("Ссылка на коллекцию") }, singleLine = true); MapkTextButton(onClick = { model.open(ref.value) }, enabled = ref.value.isNotBlank() && !model.busy) { Text("Открыть") }
                    }
                    // Guests get a sign-in button that closes the dialog before calling signIn.
                    if (signedIn) MapkButton(onClick = model::new, enabled = !model.busy) { Text("Новая коллекция") } else MapkTextButton(onClick = { model.close(); signIn() }) { Text("Вход или регистрация") }
                    // The empty-list text is suppressed while busy, so it does not flash during
                    // loading.
                    if (model.rows.isEmpty() && !model.busy) Text("Нет доступных коллекций в этом списке.")
                    // Rows are JSON objects where a missing name fails through getString, while a
                    // missing description becomes empty through optString. Any ownership other
                    // than "group" is labelled personal. In pick mode, a row with contains_object
                    // true shows a disabled "Уже добавлен" button.
                    model.rows.forEach { row -> MapkCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(row.getString("name"), style = MaterialTheme.typography.titleMedium); Text(row.optString("description")); Text((if (row.optString("ownership") == "group") "Групповая" else "Личная") + if (row.optBoolean("archived")) " · Группа в архиве" else "", style = MaterialTheme.typography.bodySmall); if (panel == "pick") MapkButton(onClick = { model.add(row) }, enabled = !row.optBoolean("contains_object") && !model.busy) { Text(if (row.optBoolean("contains_object")) "Уже добавлен" else "Добавить ссылку") } else MapkTextButton(onClick = { model.open(row.getString("id")) }, enabled = !model.busy) { Text("Открыть") } } } }
                    // A non-null next shows the paging button, which calls refresh(true), while
                    // the plain refresh below calls it without an argument.
                    if (model.next != null) MapkOutlinedButton(onClick = { model.refresh(true) }, enabled = !model.busy) { Text("Загрузить ещё") }
                    MapkTextButton(onClick = { model.refresh() }, enabled = !model.busy) { Text("Обновить") }
                    if (panel == "pick") Text("Добавление не копирует объект и не открывает его другим. Можно добавить его в несколько коллекций.")
                }
                "detail" -> model.detail?.let { CollectionDetail(model, it, openObject, showMap, planRoute) }
                "access" -> if (model.detail != null && model.access != null) CollectionAccessEditor(model, model.access!!)
                "new", "edit" -> CollectionForm(model, panel == "new")
            }
        }
        }
    }
}

/**
 * The same form serves creation and editing, and creating decides the initial values, the owner
 * picker and the button label.
 */
@Composable private fun CollectionForm(model: CollectionsViewModel, creating: Boolean) {
    val detail = model.detail
    // When editing, the key joins id and revision, for example id "c7" and revision 3 give "c73".
    // A new revision after a save or reload therefore resets the remembered fields to the server's
    // values.
    val nameKey = if (creating) "new" else "${detail?.optString("id")}${detail?.optLong("revision")}"
    val name = remember(nameKey) { mutableStateOf(if (creating) "" else detail?.optString("name").orEmpty()) }
    val description = remember(nameKey) { mutableStateOf(if (creating) "" else detail?.optString("description").orEmpty()) }
    // An empty owner means a personal collection, and any other value is the chosen group id.
    val owner = remember(nameKey) { mutableStateOf("") }
    Text(if (creating) "Новая коллекция" else "Название и описание", style = MaterialTheme.typography.headlineMedium)
    // An edit that would go past 80 characters is dropped whole, so pasting 81 characters leaves
    // the field unchanged. The description works the same way with a limit of 1000.
    OutlinedTextField(name.value, { if (it.length <= 80) name.value = it }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("Название") })
    OutlinedTextField(description.value, { if (it.length <= 1000) description.value = it }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("Описание") }, minLines = 3)
    if (creating) {
        // Only groups marked can_create are offered. Missing options give an empty list, leaving
        // just "Я лично".
        val groups = model.options?.optJSONArray("groups")?.objects().orEmpty().filter { it.optBoolean("can_create") }
        Choice("Владелец", owner.value, listOf("" to "Я лично") + groups.map { it.getString("id") to it.getString("name") }, !model.busy) { owner.value = it }
        Text(if (owner.value.isBlank()) "Новая коллекция доступна только вам." else "Коллекция принадлежит группе. Участники могут менять состав; права объектов остаются независимыми.")
    }
    Text("Название и описание видны всем получателям коллекции. При публикации они станут доступны гостям.", style = MaterialTheme.typography.bodySmall)
    // Only the name is trimmed. owner_group_id is added only when creating with a group chosen.
    val submit = { model.save(JSONObject().put("name", name.value.trim()).put("description", description.value).also { body -> if (creating && owner.value.isNotBlank()) body.put("owner_group_id", owner.value) }) }
    // Saving is blocked during a conflict until the user reloads with the button below.
    MapkButton(onClick = submit, enabled = name.value.isNotBlank() && !model.busy && !model.conflict) { Text(if (creating && model.targetObject != null) "Создать и добавить выбранный объект" else if (creating) "Создать коллекцию" else "Сохранить") }
    // To recover from a conflict, a new form is restarted, or an edited collection is reopened by
    // its id to fetch its current version.
    if (model.conflict) MapkTextButton(onClick = { if (creating) model.new() else detail?.getString("id")?.let(model::open) }, enabled = !model.busy) { Text("Вернуть актуальную версию") }
}

@Composable private fun CollectionDetail(model: CollectionsViewModel, detail: JSONObject, openObject: (String, String) -> Unit, showMap: (String, String) -> Unit, planRoute: (String) -> Unit) {
    val clipboard = LocalClipboardManager.current; val collectionId = detail.getString("id")
    // The pending item removal is keyed by collection id, so opening another collection drops it.
    // The whole-collection delete flag is not keyed that way.
    val removeConfirmation = remember(collectionId) { mutableStateOf<JSONObject?>(null) }
    val removeCollection = remember { mutableStateOf(false) }
    Text(detail.getString("name"), style = MaterialTheme.typography.headlineMedium); Text(detail.optString("description"))
    Text(if (detail.optString("ownership") == "group") "Коллекция группы" else "Личная коллекция", style = MaterialTheme.typography.bodySmall)
    if (detail.optBoolean("archived")) Text("Группа в архиве: коллекция доступна владельцу для чтения.")
    MapkTextButton(onClick = { clipboard.setText(AnnotatedString(detail.getString("id"))) }) { Text("Скопировать ссылку") }
    // The dialog is closed before showMap hands control to the map.
    MapkButton(onClick = {
        model.close()
        showMap(collectionId, detail.getString("name"))
    }, modifier = Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Добавленные объекты на карте") }
    MapkTonalButton(onClick = { model.close(); planRoute(collectionId) }, modifier = Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Проложить маршрут") }
    Text("Доступный вам состав", style = MaterialTheme.typography.titleLarge)
    Text("Показаны только объекты, доступные вам отдельно от коллекции. Их закрытые свойства остаются закрытыми.", style = MaterialTheme.typography.bodySmall)
    // The edit permission also controls the per-item remove buttons and the rename button below.
    if (permitted(detail, "edit")) Text("Чтобы добавить объект, откройте его карточку на карте и выберите «Добавить в коллекцию».")
    if (model.items.isEmpty() && !model.busy) Text("Здесь пока нет доступных вам объектов.")
    // Opening an item passes the collection id along with the object id.
    model.items.forEach { item -> MapkCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) { Text(item.getString("title"), style = MaterialTheme.typography.titleMedium); Text(item.getString("type_name"), style = MaterialTheme.typography.bodySmall); MapkTextButton(onClick = { model.close(); openObject(collectionId, item.getString("id")) }, enabled = !model.busy) { Text("Открыть объект") }; if (permitted(detail, "edit")) MapkTextButton(onClick = { removeConfirmation.value = item }, enabled = !model.busy) { Text("Убрать из коллекции") } } } }
    // Further items are loaded through model.more, which is separate from the collection-list
    // paging.
    if (model.itemsNext != null) MapkOutlinedButton(onClick = model::more, enabled = !model.busy) { Text("Загрузить ещё") }
    // Refreshing reopens the same collection by its id.
    MapkTextButton(onClick = { model.open(detail.getString("id")) }, enabled = !model.busy) { Text("Обновить") }
    if (permitted(detail, "edit")) MapkOutlinedButton(onClick = model::edit, enabled = !model.busy) { Text("Изменить название или описание") }
    // Access management is shown only with the manage_access permission, and the panel switches to
    // "access" through showAccess.
    if (permitted(detail, "manage_access")) MapkOutlinedButton(onClick = model::showAccess, enabled = !model.busy) { Text("Права доступа") }
    if (permitted(detail, "delete")) MapkTextButton(onClick = { removeCollection.value = true }, enabled = !model.busy) { Text("Удалить всю коллекцию") }
    // The confirmation state is cleared before remove is called, so the dialog closes at once and
    // cannot be confirmed twice.
    removeConfirmation.value?.let { item -> AlertDialog(onDismissRequest = { removeConfirmation.value = null }, confirmButton = { MapkTextButton(onClick = { removeConfirmation.value = null; model.remove(item.getString("id")) }) { Text("Убрать из коллекции") } }, dismissButton = { MapkTextButton(onClick = { removeConfirmation.value = null }) { Text("Отмена") } }, title = { Text("Убрать объект из коллекции?") }, text = { Text("«${item.getString("title")}» останется самостоятельным объектом и в остальных коллекциях.") }) }
    // model.delete is called only from this confirmation dialog, after the flag is reset.
    if (removeCollection.value) AlertDialog(onDismissRequest = { removeCollection.value = false }, confirmButton = { MapkTextButton(onClick = { removeCollection.value = false; model.delete() }) { Text("Удалить коллекцию") } }, dismissButton = { MapkTextButton(onClick = { removeCollection.value = false }) { Text("Отмена") } }, title = { Text("Удалить коллекцию?") }, text = { Text("Вся коллекция будет удалена. Свойства включённых объектов останутся доступными по их обычным правам.") })
}
