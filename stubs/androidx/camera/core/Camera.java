package androidx.camera.core;

/** Stand-in for CameraX's Camera (a device: no camera here): a back camera with a flash unit. */
public final class Camera {
    private final CameraControl cameraControl = new CameraControl();
    private final CameraInfo cameraInfo = new CameraInfo();

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
