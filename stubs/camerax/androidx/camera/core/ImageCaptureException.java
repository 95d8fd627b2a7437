// Stand-in for CameraX (androidx.camera), written for this app: the phone's camera is not available
// here. Only the members the app calls.
package androidx.camera.core;

/** A capture that failed: not bound, or the file could not be written. */
public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
