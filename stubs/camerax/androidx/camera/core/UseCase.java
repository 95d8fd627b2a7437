// Stand-in for CameraX (androidx.camera), written for this app: the phone's camera is not available
// here. Only the members the app calls.
package androidx.camera.core;

/** A job bound to a camera (preview or capture); ProcessCameraProvider sets and clears its camera. */
public abstract class UseCase {
    private CameraSelector camera;

    /** The camera this use case is bound to, or null while unbound. */
    public CameraSelector getCamera() {
        return camera;
    }

    /** Called by ProcessCameraProvider on bind (the camera) and unbind (null). */
    public void setCamera(CameraSelector camera) {
        this.camera = camera;
        onCameraChanged();
    }

    protected void onCameraChanged() {
    }
}
