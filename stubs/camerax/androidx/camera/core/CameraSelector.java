// Stand-in for CameraX (androidx.camera), written for this app: the phone's camera is not available
// here. Only the members the app calls.
package androidx.camera.core;

/** Picks the camera a use case binds to: the front or the back one. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector("front");
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector("back");

    private final String lens;

    private CameraSelector(String lens) {
        this.lens = lens;
    }

    @Override
    public String toString() {
        return "CameraSelector(" + lens + ")";
    }
}
