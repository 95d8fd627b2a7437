/*
 * Compose UI for picking an object's category and for filtering objects by ownership and category.
 * CategoryPicker is stateless: it gets the selected id as a string and reports a new id through
 * change, where an empty id means no category. ObjectFilters reads all of its state from
 * ObjectsViewModel and sends every tap back to it, so chips and checkboxes only reflect what the
 * model holds. The key "none" stands for objects without a category in the category filter.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun CategoryPicker(
    value: String,
    categories: List<ObjectCategory>,
    current: ObjectCategory?,
    enabled: Boolean = true,
    mine: Boolean = true,
    change: (String) -> Unit
) {
    // The current category stays selectable even when it is missing from the list.
    val extra = listOfNotNull(current).filter { item -> categories.none { it.id == item.id } }
    // Archived categories are hidden unless they are the current one. Example: categories [A
    // active, B archived] and current C missing from the list gives extra [C] and visible [A, C]
    // if C is archived, or [A, C] anyway since it matches current.
    val visible = (categories + extra).filter { it.active || it.id == current?.id }
    // This is null when value is empty or not among the visible ids, and then CategoryMark
    // receives a null icon.
    val selected = visible.firstOrNull { it.id == value }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CategoryMark(selected?.icon, mine)
        Box(modifier = Modifier.weight(1f)) {
            Choice(
                label = "Категория",
                value = value,
                options = listOf("" to "Без категории") + visible.map {
                    it.id to it.name + if (!it.active) " (в архиве)" else ""
                },
                enabled = enabled,
                change = change
            )
        }
    }
    // This shows only for an archived selection, which the filter above allows only when it is the
    // current category.
    selected?.takeIf { !it.active }?.let {
        Text(
            "Архивная категория сохранится. Можно выбрать другую или убрать категорию.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
internal fun ObjectFilters(model: ObjectsViewModel, signedIn: Boolean) {
    Text("Фильтры объектов", style = MaterialTheme.typography.headlineMedium)
    Text("Применяются вместе к карте и списку.", style = MaterialTheme.typography.bodySmall)
    MapkActions {
        // The "mine" chip is disabled when signed out, while the other two stay enabled. A chip is
        // selected when model.ownership equals its key.
        listOf("all" to "Все доступные", "mine" to "Мои", "others" to "Чужие доступные").forEach { (key, label) ->
            MapkFilterChip(
                model.ownership == key,
                { model.filterOwnership(key) },
                { Text(label) },
                enabled = signedIn || key != "mine"
            )
        }
    }
    MapkActions {}
    Text(
        "Объекты групп относятся к чужим доступным. Название группы показано в списке и карточке.",
        style = MaterialTheme.typography.bodySmall
    )
    Text("Категории", style = MaterialTheme.typography.titleLarge)
    // The count includes the "none" key when it is selected.
    Text(
        if (model.categoryFilter.isEmpty()) "Все категории" else "Выбрано: ${model.categoryFilter.size}",
        style = MaterialTheme.typography.bodySmall
    )
    if (model.catalogBusy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    model.catalogError?.let { Message(it) }
    // The whole card handles the click, and the semantics give it a checkbox role and selected
    // state so accessibility services announce it like one.
    MapkCard(onClick = { model.filterCategory("none") }, modifier = Modifier.fillMaxWidth().semantics {
        role = Role.Checkbox
        selected = model.categoryFilter.contains("none")
    }) {
        Row(
            Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // onCheckedChange is null, so the checkbox only displays state and taps fall through
            // to the card.
            Checkbox(
                checked = model.categoryFilter.contains("none"),
                onCheckedChange = null
            )
            CategoryMark("pin", true)
            Text("Без категории", Modifier.padding(start = 8.dp))
        }
    }
    // Every category in the model is listed, including archived ones, which get a suffix.
    model.categories.forEach { category ->
        MapkCard(
            { model.filterCategory(category.id) },
            Modifier.fillMaxWidth().semantics {
                role = Role.Checkbox
                selected = model.categoryFilter.contains(category.id)
            }
        ) {
            Row(
                Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Checkbox(
                    checked = model.categoryFilter.contains(category.id),
                    onCheckedChange = null
                )
                CategoryMark(category.icon, true)
                Text(
                    category.name + if (!category.active) " (в архиве)" else "",
                    Modifier.padding(start = 8.dp)
                )
            }
        }
    }
    // The empty hint appears only when nothing is loading and no error is shown, so it never shows
    // beside the progress bar or an error message.
    if (model.categories.isEmpty() && !model.catalogBusy && model.catalogError == null) {
        Text("Категорий пока нет. Администратор может создать их в разделе «Категории».")
    }
    // Refresh is disabled while catalogBusy is true.
    MapkTextButton({ model.loadCategories() }, enabled = !model.catalogBusy) {
        Text("Обновить категории")
    }
    // Reset is enabled only when model.filtersActive is true.
    MapkTonalButton({ model.resetFilters() }, Modifier.fillMaxWidth(), model.filtersActive) {
        Text("Сбросить фильтры")
    }
    MapkButton({ model.close() }, Modifier.fillMaxWidth()) { Text("Закрыть") }
    MapkTonalButton({ model.showList() }, Modifier.fillMaxWidth()) { Text("Показать список") }
}
