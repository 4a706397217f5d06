package androidx.camera.core;

/** Stand-in for CameraX's CameraInfo (a device: no camera here): the stand-in camera has a flash unit. */
public final class CameraInfo {
    public boolean hasFlashUnit() {
        return true;
    }
}
