package androidx.camera.core;

/** Stand-in for CameraX's Preview (CameraX is not served here): there is no camera picture to show. */
public final class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }
}
