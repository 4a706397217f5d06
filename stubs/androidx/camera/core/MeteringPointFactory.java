package androidx.camera.core;

/** Stand-in for CameraX's MeteringPointFactory (CameraX is not served here): a tap's view coordinates make the point. */
public class MeteringPointFactory {
    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x, y);
    }
}
