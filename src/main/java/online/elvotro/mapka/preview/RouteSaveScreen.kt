/*
 * Renders a full-screen form that saves a computed route, either as a new object or as an update
 * to an already saved editable one. Form state lives in remembered Compose state: the mode, the
 * chosen type, the owner, the category and one text value per schema field. On submit the text
 * values are validated, converted to JSON values and handed to the view model's saveRoute. Busy,
 * conflict, checking and suspended flags on the model decide which controls are enabled or
 * visible.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * Reads the form's content from the model and reports dismissal through model.closeSave.
 */
@Composable
fun RouteSaveDialog(model: RoutingViewModel) {
    // Keyed on savedId, so a new saved id resets the mode. Creating is forced when nothing is
    // saved yet or the saved route is not editable.
    val isNew = remember(model.savedId) { mutableStateOf(model.savedId == null || !model.savedEditable) }
    val typeId = remember { mutableStateOf("") }
    // Takes the first type's id once types arrive, but only while typeId is blank, so a type the
    // user already picked is not overwritten by a later list.
    LaunchedEffect(model.saveTypes) {
        if (typeId.value.isBlank()) typeId.value = model.saveTypes.firstOrNull()?.optString("id").orEmpty()
    }
    val selected = model.saveTypes.firstOrNull { it.optString("id") == typeId.value }
    val owner = remember { mutableStateOf("") }
    val savedObject = model.savedObject
    // New routes take their fields from the chosen type's schema. Updates take them from the saved
    // object, limited to fields marked editable.
    val schemaFields = if (isNew.value) selected?.getJSONObject("schema")?.let(::fields).orEmpty() else savedObject?.let(::fields).orEmpty().filter { it.optBoolean("editable") }
    // Any change to the id, mode, type or route_revision changes this key, which re-creates the
    // category, values and error below. For example, switching "42:false:…" to "42:true:…"
    // re-seeds every value from the saved object.
    val revisionKey = "${model.savedId}:${isNew.value}:${typeId.value}:${savedObject?.optLong("route_revision")}"
    val sourceCategory = ObjectCategory.parse(savedObject?.optJSONObject("category"))
    // A copy starts with no category when the source category is inactive; an update keeps the
    // saved category id.
    val categoryId = remember(revisionKey) { mutableStateOf(if (isNew.value && sourceCategory?.active == false) "" else sourceCategory?.id.orEmpty()) }
    // Each field starts from its saved value; a missing value or JSONObject.NULL becomes an empty
    // string.
    val values = remember(revisionKey) { mutableStateMapOf<String, String>().apply { schemaFields.forEach { field -> val key = field.getString("key"); put(key, savedObject?.optJSONObject("values")?.opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()) } } }
    val error = remember(revisionKey) { mutableStateOf<String?>(null) }
    MapkDialog(onDismissRequest = { model.closeSave() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // Drawing inside the safe-drawing insets and above the keyboard keeps the scrolling form
        // usable edge to edge.
        Surface(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding().verticalScroll(rememberScrollState()).padding(MapkSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MapkPanelHeader({model.closeSave()}, !model.busy); Text("Сохранить маршрут", style = MaterialTheme.typography.headlineMedium); model.message?.let { Text(it) }; if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The update/copy choice appears only for a saved, editable route; in every other case
        // isNew stays true.
        if (!model.checking && !model.suspended) { if (model.savedId != null && model.savedEditable) Choice("Сохранение", if (isNew.value) "copy" else "update", listOf("update" to "Изменить этот маршрут", "copy" to "Создать отдельную копию"), !model.busy) { isNew.value = it == "copy" }
            if (isNew.value) {
            if (model.saveTypes.isEmpty() && !model.busy) Text("Нет доступного типа маршрута. Его создание разрешает администрация.")
            Choice("Тип маршрута", typeId.value, model.saveTypes.map { it.getString("id") to it.getString("name") }, !model.busy) { typeId.value = it }
            Choice("Владелец", owner.value, listOf("" to "Я лично") + model.saveGroups.map { it.getString("id") to it.getString("name") }, !model.busy) { owner.value = it }
            Text(if (owner.value.isBlank()) "Новый маршрут будет личным. Доступ можно открыть позже в карточке." else "Маршрут принадлежит группе. Участники получают доступ по правилам групповых объектов.") }
            // Personal ownership comes from an empty owner for new routes and from
            // is_personal_owner for updates.
            CategoryPicker(categoryId.value, model.saveCategories, if (!isNew.value) sourceCategory else null, !model.busy, if (isNew.value) owner.value.isBlank() else savedObject?.optBoolean("is_personal_owner") == true) { categoryId.value = it }
            // Boolean and choice fields use a picker with an empty "not filled" option. Any other
            // kind, including date, uses free text.
            schemaFields.forEach { field -> val key = field.getString("key"); val value = values[key].orEmpty(); val label = "${field.getString("label")}${if (field.optBoolean("required")) " *" else ""}"; if (field.getString("kind") == "boolean") Choice(label, value, listOf("" to "Не заполнено", "true" to "Да", "false" to "Нет"), !model.busy) { values[key] = it } else if (field.getString("kind") == "choice") { val options = field.getJSONArray("options")
                Choice(label, value, listOf("" to "Не заполнено") + (0 until options.length()).map { options.getString(it) to options.getString(it) }, !model.busy) { values[key] = it } } else
            OutlinedTextField(value, { if (it.length <= field.optInt("max_length", 2000)) values[key] = it }, modifier = Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text(label) }, supportingText = if (field.getString("kind") == "date") ({ Text("гггг-мм-дд") }) else null, singleLine = false) }
            Text("Будут сохранены выбранные координаты и ссылки на остановки, линия, режим и дата расчёта. Это не запись вашего движения. Доступ к каждой остановке проверяется отдельно; он не передаётся получателям автоматически.", style = MaterialTheme.typography.bodySmall)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A blank required field throws here; the catch below shows the message and skips
            // saving.
            MapkButton({ try { val result=JSONObject(); for (field in schemaFields) { val key=field.getString("key"); val text=values[key].orEmpty(); if (field.optBoolean("required") && text.isBlank()) throw IllegalArgumentException("Заполните «${field.getString("label")}».")
                // Blank text is sent as JSON null. Numbers accept a comma, so "3,5" becomes 3.5.
                // "Infinity" parses but fails isFinite and raises "Введите число.".
                val converted=when { text.isBlank() -> JSONObject.NULL; field.getString("kind") == "boolean" -> text == "true"; field.getString("kind") == "number" -> text.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw IllegalStateException("Введите число."); else -> text }
                // When updating, values equal to the saved ones are not sent
                if (!isNew.value && savedObject?.optJSONObject("values")?.opt(key)?.toString() == converted.toString()) continue
                // The comparison uses string forms, so a saved 3 and a converted 3.0 differ ("3"
                // against "3.0") and the value is still sent.
                result.put(key, converted) }
                // The button stays disabled while busy or after a conflict, and for a new route
                // until a type is selected.
                error.value=null; model.saveRoute(selected, result, owner.value, isNew.value, categoryId.value) } catch (exception: Exception) { error.value=exception.message } }, Modifier.fillMaxWidth(), enabled=!model.busy && !model.saveConflict && (!isNew.value || selected != null)) { Text(if (isNew.value) "Создать маршрут" else "Сохранить изменения") }
            if (model.saveConflict) Text("Версия изменилась или расчёт устарел. Черновик не перезаписал сервер. Скопируйте нужный текст. Для устаревшего расчёта закройте форму и пересчитайте; при конфликте сохранённого маршрута сначала откройте актуальную карточку.")
        } else Text("Проверяем доступ к маршруту…") } } }
}
