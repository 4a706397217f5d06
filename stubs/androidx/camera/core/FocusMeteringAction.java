/*
 * Unlike CameraX, only points added with FLAG_AF are kept (AE-only points are dropped), and
 * setAutoCancelDuration ignores its arguments.
 */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Stand-in for CameraX's FocusMeteringAction (CameraX is not served here): the points to focus on. */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;

    private final List<MeteringPoint> meteringPointsAf;

    private FocusMeteringAction(List<MeteringPoint> meteringPointsAf) {
        this.meteringPointsAf = meteringPointsAf;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return meteringPointsAf;
    }

    public static final class Builder {
        private final List<MeteringPoint> meteringPointsAf = new ArrayList<>();

        public Builder(MeteringPoint point, int meteringMode) {
            addPoint(point, meteringMode);
        }

        public Builder addPoint(MeteringPoint point, int meteringMode) {
            if ((meteringMode & FLAG_AF) != 0) {
                meteringPointsAf.add(point);
            }
            return this;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(meteringPointsAf);
        }
    }
}
