package androidx.camera.core;

/** Stand-in for CameraX's UseCase (CameraX is not served here): what ProcessCameraProvider binds. */
public abstract class UseCase {
}
