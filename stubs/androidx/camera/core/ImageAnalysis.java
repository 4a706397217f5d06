package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageAnalysis (a device: no camera here): keeps the analyzer and its executor,
 * and hands it the frames that the stand-in camera takes.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Stand-in only: hands the analyzer one frame of the picture on its executor; null without an analyzer. */
    public ImageProxy deliver(Bitmap picture) {
        if (analyzer == null) {
            return null;
        }
        ImageProxy frame = new PictureFrame(picture);
        Analyzer target = analyzer;
        executor.execute(() -> target.analyze(frame));
        return frame;
    }
}
