// Stand-in for CameraX (androidx.camera), written for this app: the phone's camera is not available
// here. Only the members the app calls.
package androidx.camera.core;

/** Streams the bound camera's picture to a surface provider (a PreviewView). */
public final class Preview extends UseCase {
    /** Receives the stream: a camera while one streams to it, null when the stream stops. */
    public interface SurfaceProvider {
        void onSurfaceRequested(CameraSelector camera);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        if (this.surfaceProvider != null) {
            this.surfaceProvider.onSurfaceRequested(null);
        }
        this.surfaceProvider = surfaceProvider;
        onCameraChanged();
    }

    @Override
    protected void onCameraChanged() {
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(getCamera());
        }
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
