package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraControl (a device: no camera here): keeps the torch state and the last
 * focus and metering action, which a test reads in place of the hardware.
 */
public final class CameraControl {
    private boolean torchEnabled;
    private FocusMeteringAction focusMeteringAction;

    public void enableTorch(boolean torch) {
        torchEnabled = torch;
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        focusMeteringAction = action;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    public FocusMeteringAction getFocusMeteringAction() {
        return focusMeteringAction;
    }
}
