/*
 * Shows and edits the photos of one entity as a Compose section. Camera or gallery images are
 * written as .jpg files into a staging directory chosen by profile id and entity id. sync()
 * uploads each staged file as base64 parts through PUT requests and deletes the file once all its
 * parts are sent. It then lists the server's photos and downloads the bytes of any it has not
 * cached yet. Every server action goes through run(), which allows one coroutine job at a time and
 * clears running when that job completes.
 */
package online.elvotro.mapka.preview

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Содержимое кнопок и диалогов раздела фотографий.
internal val takePhoto: @Composable RowScope.() -> Unit = { Text("Снять") }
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
internal val confirmDelete: @Composable RowScope.() -> Unit = { Text("Удалить") }
internal val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }
/**
 * This label has no RowScope receiver because the title and text slots of AlertDialog take plain
 * composables.
 */
internal val deletePhotoQuestion: @Composable () -> Unit = { Text("Удалить фотографию?") }
internal val photoWillDisappear: @Composable () -> Unit = {
    Text("Она исчезнет у всех получателей объекта.")
}
/**
 * This is a plain composable because OutlinedTextField's label slot takes one.
 */
internal val recipientEmailLabel: @Composable () -> Unit = { Text("Email получателя") }
internal val findPerson: @Composable RowScope.() -> Unit = { Text("Найти человека") }
internal val addRecipient: @Composable RowScope.() -> Unit = { Text("Добавить получателя") }
internal val removeRecipient: @Composable RowScope.() -> Unit = { Text("Убрать") }
internal val saveAccess: @Composable RowScope.() -> Unit = { Text("Сохранить доступ") }

/** Size of one upload part before base64. */
private const val PHOTO_PART = 256 * 1024

/**
 * The photos of an object or event. A new photo (camera or gallery) is prepared as a JPEG and
 * staged under the entity id; for a [draft] (not saved yet) it waits there, otherwise it is sent
 * in parts at once, and photos staged by a draft or a quick capture are sent when the section
 * shows the saved entity. [canModerate] marks a card, where the kept photos are arranged and
 * removed while new ones are added in the edit form. [uploading] reports preparing and sending.
 */
@Composable
fun PhotoSection(
    entityId: String,
    account: AccountViewModel,
    draft: Boolean = false,
    canModerate: Boolean = false,
    uploading: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition, while the state below is keyed only on entityId, so a
    // profile change does not reset it.
    val staging = PhotoFiles.staging(context, account.profile?.id.orEmpty(), entityId)
    // The server's listing. It is replaced as a whole only after every new image in it has been
    // downloaded.
    val photos = remember(entityId) { mutableStateListOf<JSONObject>() }
    // Image bytes keyed by photo id. Entries are never removed here, so a cached id is not fetched
    // again; rotation is applied only when drawing or exporting.
    val bytes = remember(entityId) { mutableStateMapOf<String, ByteArray>() }
    // The .jpg files in staging, sorted by name. Names are random UUIDs, so this order is not
    // capture order.
    val staged = remember(entityId) { mutableStateListOf<File>() }
    // Files whose upload threw. sync() skips them until load(retry = true) clears the list while
    // idle, or drop() removes one.
    val failed = remember(entityId) { mutableStateListOf<File>() }
    // Stays false until a listing succeeds, so a saved entity shows no add buttons before then.
    val canAdd = remember(entityId) { mutableStateOf(false) }
    val message = remember(entityId) { mutableStateOf<String?>(null) }
    // A blank value means nothing is shown. copyToGallery and exportPhoto fill it in.
    val copyMessage = remember(entityId) { mutableStateOf("") }
    // Held so PhotoSectionDisposable can cancel the running job.
    val job = remember(entityId) { mutableStateOf<Job?>(null) }
    val running = remember(entityId) { mutableStateOf(false) }
    // True while a gallery or camera image is being prepared. It disables the add buttons.
    val preparing = remember(entityId) { mutableStateOf(false) }
    val candidate = remember(entityId) { mutableStateOf<ByteArray?>(null) }
    val camera = remember(entityId) { mutableStateOf(false) }
    val deleting = remember(entityId) { mutableStateOf<JSONObject?>(null) }
    // Holds the rotated bytes between launching the file picker and receiving its result.
    val exporting = remember(entityId) { mutableStateOf<ByteArray?>(null) }
    // Per-photo access: the people found so far and the chosen recipients' ids.
    val editingAccess = remember(entityId) { mutableStateOf<String?>(null) }
    // Records are searched with lastOrNull, so the latest record added for an id supplies its
    // displayed name.
    val people = remember(entityId) { mutableStateListOf<JSONObject>() }
    val recipients = remember(entityId) { mutableStateListOf<String>() }
    val email = remember(entityId) { mutableStateOf("") }
    val personKind = remember(entityId) { mutableStateOf("") }
    // Filled by lookUpPersonByEmail. While it is blank, the add-recipient button is disabled.
    val personId = remember(entityId) { mutableStateOf("") }
    val accessMessage = remember(entityId) { mutableStateOf<String?>(null) }

    fun rescan() {
        staged.clear()
        // Only .jpg files are listed, so .access sidecars are excluded. orEmpty() covers listFiles
        // returning null when the directory does not exist yet.
        staged.addAll(staging.listFiles { file -> file.extension == "jpg" }.orEmpty().sortedBy { it.name })
    }
    fun drop(file: File) {
        file.delete()
        File(staging, "${file.nameWithoutExtension}.access").delete()
        // Removing the file from failed keeps that list from holding a file that is gone.
        failed -= file
        rescan()
    }
    /** Sends one staged file in parts, then drops it and its sidecar. */
    suspend fun send(file: File) {
        // The whole file is read into memory, off the main thread.
        val data = withContext(Dispatchers.IO) { file.readBytes() }
        val digest = withContext(Dispatchers.IO) { digestPhotoFile(file) }
        val generation = account.accessGeneration
        var offset = 0
        // Because this is do-while, an empty file still sends one PUT with an empty part at offset
        // 0.
        do {
            // A 614400-byte file is sent as parts of 262144, 262144 and 90112 bytes, at offsets 0,
            // 262144 and 524288.
            val part = data.copyOfRange(offset, minOf(data.size, offset + PHOTO_PART))
            // Every part uses the file's UUID base name as the photo id and carries the same
            // digest and total size. Only offset and data change between parts.
            account.objectRequest("objects/$entityId/photos/${file.nameWithoutExtension}", "PUT", JSONObject()
                .put("digest", digest).put("size", data.size).put("offset", offset)
                .put("data", Base64.encodeToString(part, Base64.NO_WRAP)))
            offset += part.size
            // After the first part of the 614400-byte example, the progress is 262144 / 614400 ≈
            // 0.43.
            updateUploadMessage(account, generation, offset.toFloat() / data.size, message)
        } while (offset < data.size)
        // Reached only if every part succeeded. A throwing request leaves the file staged for
        // sync() to mark as failed.
        drop(file)
    }
    /** Sends what is staged (unless a draft), then reloads the kept photos and their images. */
    suspend fun sync() {
        // The rescan also runs for drafts, so their staged list matches the disk.
        rescan()
        if (draft) return
        while (true) {
            // Each pass either drops the file or adds it to failed, so the set of candidates
            // shrinks and the loop ends.
            val file = staged.firstOrNull { it !in failed } ?: break
            try {
                send(file)
                message.value = null
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the job stops, instead of the file being marked as
                // failed.
                throw cancelled
            } catch (problem: Exception) {
                failed += file
                message.value = (problem as? AccountProblem)?.message ?: "Не удалось отправить фотографию."
            }
        }
        try {
            // The listing is fetched even when some uploads failed in the loop above.
            val reply = account.objectRequest("objects/$entityId/photos")
            canAdd.value = reply.optBoolean("can_add")
            val listed = reply.getJSONArray("photos").objects()
            // Every new image is downloaded before the list is replaced. A failed download keeps
            // the old list and leaves the bytes already fetched in the cache.
            for (photo in listed.filter { it.getString("id") !in bytes }) {
                val content = account.objectRequest("objects/$entityId/photos/${photo.getString("id")}/content")
                bytes[photo.getString("id")] = Base64.decode(content.getString("data"), Base64.DEFAULT)
            }
            photos.clear()
            photos.addAll(listed)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            message.value = (problem as? AccountProblem)?.message ?: "Не удалось загрузить фотографии."
        }
    }
    /**
     * One photo job at a time; PhotoSectionDisposable cancels it when the section leaves. Completion
     * is watched rather than a finally block, as a job cancelled before it starts runs no code.
     */
    fun run(block: suspend () -> Unit) {
        // A call made while a job runs is ignored, not queued.
        if (running.value) return
        running.value = true
        // invokeOnCompletion also fires for a job that is cancelled or fails, so running cannot
        // stay true.
        job.value = scope.launch { block() }.apply { invokeOnCompletion { running.value = false } }
    }
    fun load(retry: Boolean = false) {
        // failed is cleared only when no job is running, so a running loop cannot suddenly retry
        // files it already gave up on.
        if (retry && !running.value) failed.clear()
        run { sync() }
    }
    // A null body means DELETE; otherwise the body is sent as a PATCH. Either way, sync() follows,
    // so the list shows the server's state even after an error.
    fun change(photo: JSONObject, body: JSONObject?) = run {
        val path = "objects/$entityId/photos/${photo.getString("id")}"
        try {
            if (body == null) account.objectRequest(path, "DELETE") else account.objectRequest(path, "PATCH", body)
            // The access editor closes only when the request succeeded.
            editingAccess.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            message.value = (problem as? AccountProblem)?.message ?: "Не удалось изменить фотографию."
        }
        sync()
    }
    /** Writes a prepared photo to staging, as a quick capture does, and sends it unless a draft. */
    fun stage(data: ByteArray) {
        // The staging directory may not exist before the first photo.
        staging.mkdirs()
        // The random UUID file name later becomes the photo id in the upload path.
        writeCaptureFiles(File(staging, "${UUID.randomUUID()}.jpg"), data, staging)
        // While a job runs, only the list is refreshed. A sync still in its upload loop picks the
        // file up; otherwise the file waits for the next load().
        if (running.value) rescan() else load()
    }
    DisposableEffect(owner, entityId) {
        // Coming back to the screen sends what was staged meanwhile and shows the current photos.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) load() }
        owner.lifecycle.addObserver(observer)
        // Its result serves as this effect's onDispose.
        PhotoSectionDisposable(owner, observer, job)
    }
    val active = running.value || preparing.value
    // The caller hears about each change of the combined busy state, for both preparing and server
    // work.
    LaunchedEffect(active) { uploading(active) }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.value = true else message.value = "Нет доступа к камере. Добавьте фото из галереи."
    }
    // The uri is null when the picker is cancelled, and then nothing is prepared.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            preparing.value = true
            scope.launch {
                try {
                    // A failure in either preparing or staging shows the same message. The finally
                    // block clears preparing in both cases.
                    stage(PhotoFiles.prepare(context, uri, 90))
                } catch (problem: Exception) {
                    message.value = "Не удалось подготовить фото."
                } finally {
                    preparing.value = false
                }
            }
        }
    }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
        val data = exporting.value
        exporting.value = null
        if (uri != null && data != null) scope.launch { exportPhoto(context, uri, data, copyMessage) }
    }
    fun openCamera() {
        // The camera opens at once when permission is held; otherwise the permission result
        // decides.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.value = true
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    MapkSection("Фотографии") {
        message.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        copyMessage.value.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // && binds tighter than ||, so this reads draft || (canAdd && !canModerate). A moderating
        // card never shows the add buttons.
        if (draft || canAdd.value && !canModerate) {
            MapkActions {
                MapkOutlinedButton(::openCamera, enabled = !preparing.value, content = takePhoto)
                MapkOutlinedButton({ gallery.launch("image/*") }, enabled = !preparing.value, content = fromGallery)
            }
        }
        if (preparing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A snapshot is iterated, because clicks change the list.
        staged.toList().forEach { file ->
            MapkCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    // The file is read on the composition thread, once per File, because of
                    // remember.
                    PhotoImage(remember(file) { file.readBytes() }, 0)
                    MapkActions {
                        // Drafts can retake or remove a shot. A saved entity shows buttons only
                        // for failed files; pending files show just the image.
                        if (draft) {
                            MapkTextButton({ drop(file); openCamera() }, content = retake)
                            MapkTextButton({ drop(file) }, content = removeShot)
                        } else if (file in failed) {
                            MapkTextButton({ load(retry = true) }, enabled = !running.value, content = resend)
                            MapkTextButton({ drop(file) }, enabled = !running.value, content = removeEntry)
                        }
                    }
                }
            }
        }
        // index is the photo's position in the server's order. The move buttons send positions
        // derived from it.
        photos.toList().forEachIndexed { index, photo ->
            val id = photo.getString("id")
            // A missing rotation reads as 0.
            val rotation = photo.optInt("rotation")
            MapkCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    // No image is drawn until the photo's bytes are in the cache.
                    bytes[id]?.let { PhotoImage(it, rotation) }
                    if (photo.optBoolean("cover")) Text("Обложка", style = MaterialTheme.typography.labelLarge)
                    MapkActions {
                        if (photo.optBoolean("can_edit")) {
                            // For index 2, the left arrow sends position 1 and the right arrow
                            // sends 3. The first photo gets neither the cover button nor the left
                            // arrow.
                            if (index > 0) {
                                MapkTextButton({ change(photo, JSONObject().put("position", 0)) }, enabled = !running.value, content = setAsCover)
                                MapkTextButton({ change(photo, JSONObject().put("position", index - 1)) }, enabled = !running.value, content = arrowLeft)
                            }
                            if (index < photos.size - 1) MapkTextButton({ change(photo, JSONObject().put("position", index + 1)) }, enabled = !running.value, content = arrowRight)
                            // Rotation cycles through 0, 90, 180 and 270; from 270 it goes to (270
                            // + 90) % 360 = 0.
                            MapkTextButton({ change(photo, JSONObject().put("rotation", (rotation + 90) % 360)) }, enabled = !running.value, content = rotate)
                            MapkTextButton({ deleting.value = photo }, enabled = !running.value, content = delete)
                        }
                        // Only one editor is open at a time, since editingAccess holds a single
                        // id. Opening it loads the photo's recipients as records and as ids, and
                        // clears the pending person and any message.
                        if (photo.optBoolean("can_manage")) MapkTextButton({
                            editingAccess.value = id
                            people.clear()
                            people.addAll(photo.getJSONArray("recipients").objects())
                            recipients.clear()
                            recipients.addAll(people.map { it.getString("id") })
                            personId.value = ""
                            accessMessage.value = null
                        }, enabled = !running.value, content = access)
                        // Both the gallery copy and the file export use rotated bytes, so a saved
                        // image matches what is shown.
                        bytes[id]?.let { data ->
                            MapkTextButton({ scope.launch { copyToGallery(context, PhotoFiles.rotated(data, rotation), copyMessage) } }, content = saveCopyToGallery)
                            MapkTextButton({ exporting.value = PhotoFiles.rotated(data, rotation); export.launch("Mapk-$id.jpg") }) { Text("Сохранить в файл") }
                        }
                    }
                    if (editingAccess.value == id) {
                        // Without recipients the photo follows the object's access; with them only
                        // they (and those who manage the object) see it.
                        Text(if (recipients.isEmpty()) "Фотографию видят все получатели объекта." else "Фотографию видят только:", style = MaterialTheme.typography.bodySmall)
                        recipients.toList().forEach { recipient ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // When no record matches the recipient, the label is empty.
                                val person = people.lastOrNull { it.getString("id") == recipient }
                                Text(person?.let { it.getString("display_name") + " · " + it.getString("email") }.orEmpty(), Modifier.weight(1f))
                                MapkTextButton({ recipients.remove(recipient) }, content = removeRecipient)
                            }
                        }
                        // Input longer than 254 characters is rejected as a whole edit, not
                        // truncated.
                        OutlinedTextField(email.value, { if (it.length <= 254) email.value = it }, Modifier.fillMaxWidth(), label = recipientEmailLabel, singleLine = true)
                        accessMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // Shows the person found by the last lookup before they are added.
                        people.lastOrNull { it.getString("id") == personId.value }?.let {
                            Text(it.getString("display_name") + " · " + it.getString("email"))
                        }
                        MapkActions {
                            MapkTextButton({ scope.launch { lookUpPersonByEmail(account, entityId, people, email, personKind, personId, accessMessage) } }, enabled = email.value.isNotBlank(), content = findPerson)
                            MapkTextButton({
                                // An id already chosen is not added again. Both fields are cleared
                                // either way.
                                if (personId.value !in recipients) recipients += personId.value
                                email.value = ""
                                personId.value = ""
                            }, enabled = personId.value.isNotBlank(), content = addRecipient)
                            // The whole current recipient list is sent. An empty list is sent as
                            // an empty JSON array.
                            MapkButton({ change(photo, JSONObject().put("recipients", JSONArray(recipients.toList()))) }, enabled = !running.value, content = saveAccess)
                        }
                    }
                }
            }
        }
        // Refreshing also retries failed uploads when idle.
        if (!draft) MapkTextButton({ load(retry = true) }, enabled = !running.value, content = refreshPhotos)
    }
    if (camera.value) {
        PhotoCamera(close = { camera.value = false }) { file ->
            camera.value = false
            preparing.value = true
            scope.launch {
                try {
                    // prepareCandidate gets both candidate and preparing. The result is read back
                    // from candidate, staged if it is not null, and then cleared.
                    prepareCandidate(context, file, candidate, preparing)
                    candidate.value?.let(::stage)
                    candidate.value = null
                } catch (problem: Exception) {
                    message.value = "Не удалось подготовить фото."
                }
            }
        }
    }
    deleting.value?.let { photo ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { MapkTextButton({ deleting.value = null; change(photo, null) }, content = confirmDelete) },
            dismissButton = { MapkTextButton({ deleting.value = null }, content = cancel) },
            title = deletePhotoQuestion,
            text = photoWillDisappear,
        )
    }
}

/** A kept or staged photo, turned by its rotation. */
@Composable
private fun PhotoImage(data: ByteArray, rotation: Int) {
    // decodeByteArray returns null for data it cannot decode, and then nothing is drawn. The
    // decode is remembered per array instance.
    val image = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap() } ?: return
    // rotate() only turns the drawing, not the layout. The slot stays full width and 180 dp high
    // whatever the angle.
    Image(image, "Фотография", Modifier.fillMaxWidth().height(180.dp).rotate(rotation.toFloat()))
}
