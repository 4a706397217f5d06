/*
 * Robolectric tests for ScanActivity, using a camera provider whose bound camera can be inspected
 * and which captures frames from the PNG named by the camera.picture system property. Because that
 * provider is a process-wide singleton and the property outlives a test, each test unbinds the
 * provider first and clears the property afterwards. Tests cover the camera and gallery permission
 * answers, live scanning with its vibration and tone, tap-to-focus, the torch, decoding a picked
 * album picture, and executor shutdown. The static helpers codePicture and waitUntil are also used
 * by MainActivityTest's end-to-end scan.
 */
package com.lu2.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.core.Camera;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Shared across tests, so resetCamera unbinds it and getBoundCamera starts out null in every
     * test.
     */
    private ProcessCameraProvider provider;

    @Before
    public void resetCamera() throws Exception {
        provider = ProcessCameraProvider.getInstance(null).get();
        provider.unbindAll();
    }

    @After
    public void clearPicture() {
        // Stops a later test from scanning a picture an earlier one set.
        System.clearProperty("camera.picture");
    }

    @Test
    public void cameraPermissionRefusedToastsAndCloses() {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The answer is delivered by hand; a denial must toast, finish and leave no camera bound.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(provider.getBoundCamera());
    }

    @Test
    public void cameraPermissionGrantedStartsCameraAndShowsTorchButton() {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the application and also reported as granted, so the two
        // agree; idling the main looper lets posted work run before the camera is checked.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(provider.getBoundCamera());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivFlashlight).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstCodeSeenGivesFeedbackAndIsReturnedThenLaterFramesAreOnlyClosed() throws Exception {
        // The first frame decoded must give RESULT_OK with the text in SCAN_RESULT, a 100 ms
        // vibration and exactly one tone.
        System.setProperty("camera.picture", codePicture("SN-2024-0001"));
        ScanActivity activity = startWithCamera().get();
        waitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("SN-2024-0001", shadowOf(activity).getResultIntent().getStringExtra(ScanActivity.SCAN_RESULT));
        VibratorManager vibrators = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        assertEquals(100, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // A later frame with a different code must only be closed (its image turns null), without
        // replacing the result or playing another tone.
        System.setProperty("camera.picture", codePicture("SN-2024-0002"));
        ImageProxy later = provider.captureFrame();
        waitUntil(() -> later.getImage() == null);
        assertNull(later.getImage());
        assertEquals("SN-2024-0001", shadowOf(activity).getResultIntent().getStringExtra(ScanActivity.SCAN_RESULT));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void tapOnPreviewStartsFocusAndMeteringThere() {
        ScanActivity activity = startWithCamera().get();
        View preview = activity.findViewById(R.id.preview_view_camerax);
        long now = SystemClock.uptimeMillis();
        // A DOWN alone starts nothing; the focus action comes on UP, and its AF point keeps the
        // touch coordinates 30 and 40.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30f, 40f, 0));
        assertNull(provider.getBoundCamera().getCameraControl().getFocusMeteringAction());
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30f, 40f, 0));
        MeteringPoint point = provider.getBoundCamera().getCameraControl().getFocusMeteringAction()
                .getMeteringPointsAf().get(0);
        assertEquals(30f, point.getX(), 0f);
        assertEquals(40f, point.getY(), 0f);
    }

    @Test
    public void torchButtonTogglesTorchAndIconAndPauseTurnsItOff() {
        ActivityController<ScanActivity> controller = startWithCamera();
        ImageView torch = controller.get().findViewById(R.id.ivFlashlight);
        Camera camera = provider.getBoundCamera();
        // Starts with the off icon; two clicks turn the torch on then off, and a third turns it on
        // again so pause has a lit torch to switch off and reset the icon.
        assertEquals(R.drawable.ic_flashlight_off, iconOf(torch));
        torch.performClick();
        assertTrue(camera.getCameraControl().isTorchEnabled());
        assertEquals(R.drawable.ic_flashlight_on, iconOf(torch));
        torch.performClick();
        assertFalse(camera.getCameraControl().isTorchEnabled());
        torch.performClick();
        controller.pause();
        assertFalse(camera.getCameraControl().isTorchEnabled());
        assertEquals(R.drawable.ic_flashlight_off, iconOf(torch));
    }

    @Test
    public void galleryAsksFullOrPartialAccessAndToastsWhenRefused() {
        ScanActivity activity = startWithCamera().get();
        // Full image access and access to user-selected photos are asked together; refusing both
        // gives the toast.
        activity.findViewById(R.id.ivAlbum).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.gallery_permission_required_toast), ShadowToast.getTextOfLatestToast());

        // Access to the selected photos alone opens the album.
        activity.findViewById(R.id.ivAlbum).performClick();
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void galleryPictureWithCodeIsReturned() throws Exception {
        // A file URI to a generated QR picture is returned as if chosen in the gallery, and the
        // decoded text comes back as the scan result.
        ScanActivity activity = pick(Uri.fromFile(new File(codePicture("from the album"))));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("from the album", shadowOf(activity).getResultIntent().getStringExtra(ScanActivity.SCAN_RESULT));
    }

    @Test
    public void galleryPictureWithoutCodeOrUnreadableToasts() throws Exception {
        // A blank picture decodes to nothing: it toasts no_qrcode_found and the activity stays
        // open; a path that does not exist fails to load and gives qrcode_recognition_failed
        // instead.
        ScanActivity activity = pick(Uri.fromFile(new File(codePicture(null))));
        assertEquals(activity.getString(R.string.no_qrcode_found), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity = pick(Uri.fromFile(new File(codePicture(null) + ".missing")));
        assertEquals(activity.getString(R.string.qrcode_recognition_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeStartsCameraWhenNotRunningAndDestroyShutsDownExecutor() throws Exception {
        // Started without the permission, so setup binds nothing; granting it and cycling pause
        // and resume must start the camera on resume.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        assertNull(provider.getBoundCamera());
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(provider.getBoundCamera());

        controller.pause().stop().destroy();
        // cameraExecutor has no accessor, so reflection reads it, and destroy must have shut it
        // down; renaming the field breaks this test.
        Field executor = ScanActivity.class.getDeclaredField("cameraExecutor");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(controller.get())).isShutdown());
    }

    /** Starts ScanActivity with the camera permission granted, as the app opens it. */
    private ActivityController<ScanActivity> startWithCamera() {
        // Granted before setup so the camera can start during launch; idling lets the bind
        // complete before the controller is returned.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the album with the storage permission granted and picks the picture at uri. */
    private ScanActivity pick(Uri uri) {
        ScanActivity activity = startWithCamera().get();
        // Partial access alone is enough to open the picker, as the gallery permission test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        activity.findViewById(R.id.ivAlbum).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Hands the URI back as the picker's result; idling lets posted main-thread work run
        // before the caller checks the outcome.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int iconOf(ImageView view) {
        // The resource id the drawable was created from, as Robolectric's shadow recorded it, so
        // tests can compare with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A PNG file showing the QR code of text, or a blank picture for null. */
    static String codePicture(String text) throws Exception {
        // 240 by 240 pixels; the QR matrix is encoded at the same size, set cells become black and
        // the rest white, and for null the matrix is skipped so every pixel is white.
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        BitMatrix matrix = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, matrix != null && matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // A temp file removed when the JVM exits; its path is what camera.picture and the file
        // URIs take.
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** Lets the scanner's executor and the main looper run until done holds, for at most five seconds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms each; every round idles the main looper so results the analyzer
        // posts from its executor get delivered. It returns quietly on timeout, leaving the
        // caller's assertions to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
