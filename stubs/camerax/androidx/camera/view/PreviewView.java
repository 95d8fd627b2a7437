// Stand-in for CameraX (androidx.camera), written for this app: the phone's camera is not available
// here. Only the members the app calls.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;

/** Shows the camera stream: plain dark grey while a camera streams to it, black otherwise. */
public class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }

    private ImplementationMode implementationMode = ImplementationMode.COMPATIBLE;
    private final Preview.SurfaceProvider surfaceProvider =
        camera -> setBackgroundColor(camera == null ? Color.BLACK : Color.DKGRAY);

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
