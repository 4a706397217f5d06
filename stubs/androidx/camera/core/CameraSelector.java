package androidx.camera.core;

/** Stand-in for CameraX's CameraSelector (CameraX is not served here); the stand-in has one camera. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
