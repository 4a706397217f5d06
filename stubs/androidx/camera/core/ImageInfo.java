package androidx.camera.core;

/** Stand-in for CameraX's ImageInfo (CameraX is not served here). */
public interface ImageInfo {
    int getRotationDegrees();
}
