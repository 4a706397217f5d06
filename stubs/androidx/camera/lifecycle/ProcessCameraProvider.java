package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stand-in for CameraX's ProcessCameraProvider (a device: no camera here). What the lens sees is the
 * picture file that the system property camera.picture names: binding an ImageAnalysis hands its
 * analyzer one frame of it. No property, or no readable picture: no frames.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private Camera camera;
    private ImageAnalysis imageAnalysis;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        camera = new Camera();
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                imageAnalysis = (ImageAnalysis) useCase;
            }
        }
        captureFrame();
        return camera;
    }

    public void unbindAll() {
        camera = null;
        imageAnalysis = null;
    }

    /** Stand-in only: the camera bound now, or null. */
    public Camera getBoundCamera() {
        return camera;
    }

    /** Stand-in only: the lens takes one frame for the bound analysis; returns it, or null when none was taken. */
    public ImageProxy captureFrame() {
        String path = System.getProperty("camera.picture");
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        return imageAnalysis == null || picture == null ? null : imageAnalysis.deliver(picture);
    }
}
