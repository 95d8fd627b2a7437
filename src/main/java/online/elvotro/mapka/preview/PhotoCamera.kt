/*
 * Shows a full-screen dialog with a live camera preview, lets the user switch between front and
 * back cameras and toggle the flash, and saves one shot to a JPEG in the cache directory. A
 * DisposableEffect binds a Preview use case and a shared ImageCapture to the lifecycle owner
 * whenever the selected camera changes. The shutter button stays disabled until that binding
 * succeeds. Compose state flags (bound, busy, error) link the asynchronous camera callbacks to
 * what the UI enables and shows.
 */
package online.elvotro.mapka.preview

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.UUID

@Composable
fun PhotoCamera(
    close: () -> Unit,
    shutter: () -> Unit = {},
    failed: () -> Unit = {},
    status: String? = null,
    captured: (File) -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    // The preview takes 55% of the window height, with a floor of 180dp. A 1000dp window gives
    // 550dp; a 300dp window gives 165dp, which is raised to 180dp.
    val previewHeight = with(density) {
        (LocalWindowInfo.current.containerSize.height.toDp() * .55f)
            .coerceAtLeast(180.dp)
    }
    // The view is remembered so every rebinding feeds the same PreviewView. COMPATIBLE mode makes
    // it render through a TextureView.
    val view = remember { PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE } }
    // One ImageCapture instance outlives camera switches. It is rebound to each newly selected
    // camera, so flash and rotation settings are applied to it just before each shot.
    val capture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() }
    var useFront by remember { mutableStateOf(false) }
    var flashOn by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var bound by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on useFront and owner. Toggling the camera disposes the old binding and
    // runs this block again with the other selector.
    DisposableEffect(useFront, owner) {
        // The listener can fire after onDispose has run. This flag lets it skip binding a camera
        // for an effect that is already gone.
        val disposed = BooleanArray(1)
        var provider: ProcessCameraProvider? = null
        val preview = Preview.Builder().build()
            .apply { setSurfaceProvider(view.surfaceProvider) }
        val future = ProcessCameraProvider.getInstance(context)
        // Resetting bound keeps the shutter disabled while the new camera is still being bound.
        bound = false
        // The listener runs on the main executor, so its writes to Compose state happen on the
        // main thread.
        future.addListener({
            if (disposed[0]) {
                return@addListener
            }
            try {
                provider = future.get()
                val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
                // If binding throws, bound stays false and the error text is shown. The shutter
                // then remains disabled until a later camera switch succeeds.
                provider!!.bindToLifecycle(owner, selector, preview, capture)
                bound = true
                error = null
            } catch (e: Exception) {
                error = "Эта камера недоступна. Выберите другую или добавьте фото из галереи."
            }
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            disposed[0] = true
            // Only this effect's two use cases are unbound. The provider is still null if the
            // listener never ran, and then nothing is unbound.
            provider?.unbind(preview, capture)
        }
    }
    MapkDialog(
        onDismissRequest = { if (!busy) close() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                    .verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                MapkPanelHeader(close, enabled = !busy)
                Text("Сделать фотографию", style = MaterialTheme.typography.titleLarge)
                if (status != null) {
                    Text(status, style = MaterialTheme.typography.bodySmall)
                }
                AndroidView(
                    { view },
                    Modifier.height(previewHeight).fillMaxWidth()
                )
                if (error != null) {
                    Message(error!!)
                }
                MapkActions {
                    MapkTextButton(onClick = { useFront=!useFront }, enabled = !busy) {
                        Text("Сменить камеру")
                    }
                    // The chip is disabled for the front camera, but flashOn keeps its value for
                    // when the user switches back.
                    MapkFilterChip(
                        flashOn,
                        { flashOn=!flashOn },
                        { Text("Вспышка") },
                        enabled = !busy && !useFront
                    )
                }
                MapkButton(
                    {
                        shutter()
                        busy = true
                        // Saved images follow the display's current rotation. If the view is not
                        // attached to a display, rotation 0 is used.
                        capture.targetRotation = view.display?.rotation ?: 0
                        // The front camera never uses the flash.
                        capture.flashMode = if (!flashOn || useFront) ImageCapture.FLASH_MODE_OFF
                        else ImageCapture.FLASH_MODE_ON
                        // A random UUID gives each shot its own cache file. On success, the file
                        // is handed to captured.
                        val file = File(context.cacheDir, "camera-${UUID.randomUUID()}.jpg")
                        capture.takePicture(
                            ImageCapture.OutputFileOptions.Builder(file).build(),
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                    busy = false
                                    captured(file)
                                }

                                override fun onError(exception: ImageCaptureException) {
                                    // On failure, the partly written file is deleted and busy is
                                    // cleared so the user can retry. Then failed runs and an error
                                    // message is shown.
                                    file.delete()
                                    busy = false
                                    failed()
                                    error = "Не удалось сделать снимок. Повторите."
                                }
                            })
                    }, Modifier.fillMaxWidth(), enabled = bound && !busy
                ) {
                    // While a save is in progress, the label changes to a saving message.
                    Text(if (busy) "Сохраняем снимок…" else "Снять")
                }
            }
        }
    }
}
