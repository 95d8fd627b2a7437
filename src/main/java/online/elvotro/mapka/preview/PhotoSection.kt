package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Содержимое кнопок и диалогов раздела фотографий.
internal val takeOff: @Composable RowScope.() -> Unit = { Text("Снять") }
internal val fromGallery: @Composable RowScope.() -> Unit = { Text("Из галереи") }
internal val setAsCover: @Composable RowScope.() -> Unit = { Text("На обложку") }
internal val arrowLeft: @Composable RowScope.() -> Unit = { Text("←") }
internal val arrowRight: @Composable RowScope.() -> Unit = { Text("→") }
internal val access: @Composable RowScope.() -> Unit = { Text("Доступ") }
internal val delete: @Composable RowScope.() -> Unit = { Text("Удалить") }
internal val removeEntry: @Composable RowScope.() -> Unit = { Text("Убрать") }
internal val resend: @Composable RowScope.() -> Unit = { Text("Повторить отправку") }
internal val refreshPhotos: @Composable RowScope.() -> Unit = { Text("Обновить фотографии") }
internal val rotate: @Composable RowScope.() -> Unit = { Text("Повернуть") }
internal val retake: @Composable RowScope.() -> Unit = { Text("Переснять") }
internal val saveCopyToGallery: @Composable RowScope.() -> Unit = { Text("Сохранить копию в галерею") }
internal val removeShot: @Composable RowScope.() -> Unit = { Text("Убрать снимок") }
/**
 * Same text as delete but a separate value, so either label can change without the other.
 */
internal val confirmDelete: @Composable RowScope.() -> Unit = { Text("Удалить") }
internal val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }
/**
 * No RowScope receiver, unlike the button labels above, so this fits slots that take a plain
 * composable, such as a dialog title or body.
 */
internal val deletePhotoQuestion: @Composable () -> Unit = { Text("Удалить фотографию?") }
internal val photoWillDisappear: @Composable () -> Unit = {
    Text("Она исчезнет у всех получателей объекта.")
}
/**
 * Plain composable too, for a label slot rather than button content.
 */
internal val recipientEmailLabel: @Composable () -> Unit = { Text("Email получателя") }
internal val findPerson: @Composable RowScope.() -> Unit = { Text("Найти человека") }
internal val addRecipient: @Composable RowScope.() -> Unit = { Text("Добавить получателя") }
/**
 * Same text as removeEntry but kept as its own value.
 */
internal val removeRecipient: @Composable RowScope.() -> Unit = { Text("Убрать") }
internal val saveAccess: @Composable RowScope.() -> Unit = { Text("Сохранить доступ") }
