// Stand-in for CameraX (androidx.camera), written for this app: the phone's camera is not available
// here. Only the members the app calls.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Takes a still picture from the bound camera. The stand-in camera sees one plain colour, so each
 * shot is a solid dark-grey JPEG, portrait for rotation 0/180 and landscape for 90/270.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private final int captureMode;
    private int targetRotation = Surface.ROTATION_0;
    private int flashMode = FLASH_MODE_OFF;

    private ImageCapture(int captureMode) {
        this.captureMode = captureMode;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    /** Writes the shot to the requested file on the executor, then reports there. */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        CameraSelector camera = getCamera();
        executor.execute(() -> {
            if (camera == null) {
                callback.onError(new ImageCaptureException("Not bound to a camera", null));
                return;
            }
            boolean portrait = targetRotation == Surface.ROTATION_0 || targetRotation == Surface.ROTATION_180;
            Bitmap bitmap = Bitmap.createBitmap(portrait ? 480 : 640, portrait ? 640 : 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.DKGRAY);
            try (FileOutputStream out = new FileOutputStream(options.file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } catch (IOException e) {
                callback.onError(new ImageCaptureException("Cannot write " + options.file, e));
                return;
            } finally {
                bitmap.recycle();
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public static final class Builder {
        private int captureMode;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode);
        }
    }

    /** Where a shot goes: a file. */
    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** The result of a saved shot; the app reads nothing from it. */
    public static final class OutputFileResults {
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults output);

        void onError(ImageCaptureException exception);
    }
}
