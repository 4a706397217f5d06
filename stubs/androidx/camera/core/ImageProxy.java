package androidx.camera.core;

import android.media.Image;

/** Stand-in for CameraX's ImageProxy (CameraX is not served here): one camera frame, to be closed. */
public interface ImageProxy {
    Image getImage();

    ImageInfo getImageInfo();

    void close();
}
