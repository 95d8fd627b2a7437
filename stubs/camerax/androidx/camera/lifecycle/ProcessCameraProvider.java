// Stand-in for CameraX (androidx.camera), written for this app: the phone's camera is not available
// here. Only the members the app calls.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One per process: binds use cases to a camera for as long as a lifecycle lives. The bound use
 * cases are kept until unbind or until their owner is destroyed.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private final LifecycleEventObserver observer = (owner, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            List<UseCase> owned = new ArrayList<>();
            for (Map.Entry<UseCase, LifecycleOwner> e : bound.entrySet()) {
                if (e.getValue() == owner) owned.add(e.getKey());
            }
            unbind(owned.toArray(new UseCase[0]));
        }
    };

    private ProcessCameraProvider() {
    }

    /** The provider, already resolved. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    /**
     * Binds the use cases to the camera under the owner's lifecycle. A use case bound elsewhere
     * (another owner or camera) must be unbound first.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Lifecycle is destroyed");
        }
        for (UseCase useCase : useCases) {
            LifecycleOwner other = bound.get(useCase);
            if (other != null && (other != owner || useCase.getCamera() != selector)) {
                throw new IllegalStateException("Use case already bound to another camera or lifecycle");
            }
        }
        owner.getLifecycle().addObserver(observer);
        for (UseCase useCase : useCases) {
            bound.put(useCase, owner);
            useCase.setCamera(selector);
        }
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase) != null) {
                useCase.setCamera(null);
            }
        }
    }
}
