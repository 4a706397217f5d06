package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/** Stand-in for CameraX's PreviewView (CameraX is not served here): an empty frame that turns taps into points. */
public final class PreviewView extends FrameLayout {
    private final MeteringPointFactory meteringPointFactory = new MeteringPointFactory();

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return new Preview.SurfaceProvider() { };
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return meteringPointFactory;
    }
}
