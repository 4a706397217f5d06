/*
 * Scans barcodes with the back camera, or from an image picked in the gallery, and returns the
 * first non-empty raw value to the caller. onCreate registers the result launchers, then asks for
 * camera permission; once it is granted, startCamera binds a preview and a frame analyzer whose
 * frames go through processImageForBarcode. Gallery picks go through a storage permission check,
 * the picker launcher and processImageFromGallery. Both paths share the ML Kit scanner and the
 * resultSent flag, so only the first barcode found reaches sendScanResult. sendScanResult gives
 * haptic and audio feedback, sets RESULT_OK and finishes.
 */
package com.lu2.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.lu2.app.utils.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A caller reads the scanned text from the result Intent under SCAN_RESULT; a user who backs out
 * gets no RESULT_OK from this class.
 */
public class ScanActivity extends AppCompatActivity {

    private static final String TAG = "ScanActivity日志"; // <--- 日志TAG：Activity
    /**
     * Extra key under which sendScanResult stores the raw barcode value in the result Intent.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private PreviewView previewView;
    /**
     * Single-threaded, so the analyzer handles camera frames one at a time; it is shut down in
     * onDestroy.
     */
    private ExecutorService cameraExecutor;
    private ImageView ivFlashlight;
    private ImageView ivAlbum;
    private Camera camera;
    /**
     * Torch state this class last requested. It starts false, so the icon shows "off" until
     * toggleFlashlight flips it; onPause resets it.
     */
    private boolean isFlashlightOn = false;
    private BarcodeScanner barcodeScanner;
    /**
     * Volatile because the analyzer reads it on the cameraExecutor thread, while ML Kit success
     * listeners registered without an executor set it on the main thread.
     */
    private volatile boolean resultSent = false;

    private ActivityResultLauncher<String[]> requestCameraPermissionsLauncher;
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private ActivityResultLauncher<String[]> requestStoragePermissionLauncherForGallery;
    /**
     * Kept so that onResume can tell whether a provider request was made and has completed.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Logger.d(TAG, "onCreate: Activity 正在创建。");

        previewView = findViewById(R.id.preview_view_camerax);
        ivFlashlight = findViewById(R.id.ivFlashlight);
        ivAlbum = findViewById(R.id.ivAlbum);

        cameraExecutor = Executors.newSingleThreadExecutor();
        // Limits detection to these six formats; codes of any other symbology in a frame or picked
        // image are not reported.
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_UPC_A)
                .build();
        barcodeScanner = BarcodeScanning.getClient(options);

        // Launchers must be registered in onCreate, before the activity starts, and
        // checkAndRequestCameraPermission uses one of them, so this order is required.
        initializeLaunchers();
        setupListeners();
        checkAndRequestCameraPermission();
        updateFlashlightIcon();
        Logger.d(TAG, "onCreate: Activity 创建完成。");
    }

    private void initializeLaunchers() {
        Logger.d(TAG, "initializeLaunchers: 正在初始化所有的 Launcher。");
        // The callback starts the camera on a grant. It finishes the activity with a toast only
        // when a CAMERA entry is present and not true; a result map with no CAMERA key leaves the
        // screen open with no camera.
        requestCameraPermissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    Logger.d(TAG, "requestCameraPermissionsLauncher 回调: " + permissions.toString());
                    Boolean cameraGranted = permissions.get(Manifest.permission.CAMERA);

                    if (cameraGranted != null && cameraGranted) {
                        Logger.d(TAG, "requestCameraPermissionsLauncher: 相机权限已授予。");
                        startCamera();
                    } else {
                        if (permissions.containsKey(Manifest.permission.CAMERA)) {
                            Logger.w(TAG, "requestCameraPermissionsLauncher: 相机权限被拒绝。");
                            Toast.makeText(this, getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
        );

        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or one that returns no Intent is ignored silently, and
                    // the scanner stays on the camera path.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        if (imageUri != null) {
                            try {
                                // fromFilePath decodes the picked content URI into an ML Kit
                                // image; an IOException from reading it shows the
                                // recognition-failed toast.
                                InputImage image = InputImage.fromFilePath(this, imageUri);
                                processImageFromGallery(image);
                            } catch (IOException e) {
                                Logger.e(TAG, "imagePickerLauncher 回调: 从相册加载图片时发生错误。", e);
                                Toast.makeText(this, getString(R.string.qrcode_recognition_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Logger.w(TAG, "imagePickerLauncher 回调: imageUri 为空。");
                        }
                    }
                });

        // The Boolean map from this contract holds one entry per requested permission, so on API
        // 34 and above it has two entries.
        requestStoragePermissionLauncherForGallery = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // Full access or access to the selected photos alone both open the album.
                    boolean isGranted = permissions.containsValue(true);
                    Logger.d(TAG, "requestStoragePermissionLauncherForGallery 回调: isGranted = " + isGranted);
                    if (isGranted) {
                        openGallery();
                    } else {
                        Logger.w(TAG, "requestStoragePermissionLauncherForGallery: 存储权限被拒绝。");
                        Toast.makeText(this, getString(R.string.gallery_permission_required_toast), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        Logger.d(TAG, "initializeLaunchers: Launchers 初始化完成。");
    }

    private void setupListeners() {
        ivFlashlight.setOnClickListener(v -> toggleFlashlight());
        ivAlbum.setOnClickListener(v -> checkStoragePermissionAndOpenGallery());
    }

    /**
     * Both branches end in startCamera, either now or from the permission launcher callback.
     */
    private void checkAndRequestCameraPermission() {
        Logger.d(TAG, "checkAndRequestCameraPermission: 正在检查相机权限。");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "checkAndRequestCameraPermission: 相机权限未授予，正在请求...");
            requestCameraPermissionsLauncher.launch(new String[]{Manifest.permission.CAMERA});
        } else {
            Logger.d(TAG, "checkAndRequestCameraPermission: 相机权限已授予，启动相机。");
            startCamera();
        }
    }

    private void startCamera() {
        Logger.d(TAG, "startCamera: 尝试启动相机。");
        // Cleared so a camera restarted from onResume can deliver a result again.
        resultSent = false;

        // The listener runs on the main executor, so binding and the view changes in
        // bindCameraUseCases happen on the UI thread.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Logger.d(TAG, "startCamera: CameraProvider 已获取，正在绑定用例。");
                bindCameraUseCases(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Logger.e(TAG, "startCamera: 启动相机时发生错误。", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCameraUseCases(@NonNull ProcessCameraProvider cameraProvider) {
        Logger.d(TAG, "bindCameraUseCases: 正在绑定相机用例。");
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so the
        // scanner never builds up a queue.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Every ImageProxy must be closed before the next frame can be delivered. A frame with no
        // Image is closed here; otherwise processImageForBarcode closes it.
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            Image mediaImage = imageProxy.getImage();
            if (mediaImage != null) {
                InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                processImageForBarcode(image, imageProxy);
            } else {
                imageProxy.close();
            }
        });

        // startCamera can run again from onResume, so earlier bindings on this provider are
        // released before the same use cases are bound again.
        cameraProvider.unbindAll();

        try {
            // Binding to this activity's lifecycle lets CameraX stop and start the camera with the
            // activity. The returned Camera is kept for torch and tap-to-focus control.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
            Logger.d(TAG, "bindCameraUseCases: 相机用例绑定成功。");

            // 为 PreviewView 添加点击对焦和测光功能
            if (this.camera != null) {
                // Only ACTION_UP starts focusing. Returning true for every event, including
                // ACTION_DOWN, keeps the gesture delivered to this listener.
                previewView.setOnTouchListener((view, event) -> {
                    // 只在手指抬起时触发，避免重复调用
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            // 1. 创建一个测量点生成器
                            MeteringPointFactory factory = previewView.getMeteringPointFactory();
                            // 2. 创建用于对焦的测量点
                            MeteringPoint focusPoint = factory.createPoint(event.getX(), event.getY());
                            // 3. 创建用于测光的测量点
                            MeteringPoint meteringPoint = factory.createPoint(event.getX(), event.getY());

                            // 4. 创建一个组件来打包这些点和操作
                            FocusMeteringAction action = new FocusMeteringAction.Builder(focusPoint, FocusMeteringAction.FLAG_AF)
                                    .addPoint(meteringPoint, FocusMeteringAction.FLAG_AE)
                                    .setAutoCancelDuration(3, TimeUnit.SECONDS) // 3秒后自动返回连续对焦
                                    .build();

                            // 5. 启动对焦和测光
                            this.camera.getCameraControl().startFocusAndMetering(action);

                            Logger.d(TAG, "对焦和测光操作已启动于: " + event.getX() + ", " + event.getY());
                            view.performClick(); // 符合无障碍功能的建议

                        } catch (Exception e) {
                            Logger.e(TAG, "启动对焦和测光时发生错误", e);
                        }
                    }
                    return true; // 消费此事件
                });
            }

            // The torch button is shown only when the bound back camera reports a flash unit; it
            // is hidden if binding fails.
            if (this.camera != null && this.camera.getCameraInfo().hasFlashUnit()) {
                ivFlashlight.setVisibility(View.VISIBLE);
                Logger.d(TAG, "bindCameraUseCases: 闪光灯可用。");
            } else {
                ivFlashlight.setVisibility(View.GONE);
                Logger.d(TAG, "bindCameraUseCases: 闪光灯不可用。");
            }
        } catch (Exception exc) {
            Logger.e(TAG, "bindCameraUseCases: 用例绑定失败。", exc);
        }
    }

    /**
     * Closes the frame on every path: here when a result has already been sent, and otherwise in
     * the complete listener after the success or failure listener runs. Barcodes are checked in
     * list order and the first one with a non-empty raw value wins. For example, with values null,
     * "" and "ABC", only "ABC" is sent.
     */
    private void processImageForBarcode(InputImage image, ImageProxy imageProxy) {
        if (resultSent) {
            imageProxy.close();
            return;
        }

        barcodeScanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    // Checked again because a frame submitted earlier can finish after another
                    // frame has already set the flag.
                    if (resultSent) {
                        return;
                    }
                    for (Barcode barcode : barcodes) {
                        String rawValue = barcode.getRawValue();
                        if (rawValue != null && !rawValue.isEmpty()) {
                            Logger.d(TAG, "processImageForBarcode: 条码已找到: " + rawValue);
                            // The flag is set before sendScanResult so later frames and callbacks
                            // stop at the checks above.
                            resultSent = true;
                            sendScanResult(rawValue);
                            barcodeScanner.close();
                            break;
                        }
                    }
                })
                .addOnFailureListener(e -> Logger.e(TAG, "processImageForBarcode: 条码扫描失败。", e))
                .addOnCompleteListener(task -> imageProxy.close());
    }

    /**
     * Resolves a picked image in one pass. An empty list or a list with no non-empty raw value
     * shows the no-barcode toast, a scanner failure shows the recognition-failed toast, and the
     * first non-empty value is sent as the result.
     */
    private void processImageFromGallery(InputImage image) {
        Logger.d(TAG, "processImageFromGallery: 开始处理图片。");
        // 重置 resultSent 标志，确保新的识别可以进行
        resultSent = false;
        barcodeScanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    Logger.d(TAG, "processImageFromGallery: 成功回调 - 条码数量: " + barcodes.size());
                    // An empty result list is handled here so that the loop below only runs when
                    // at least one barcode was detected.
                    if (barcodes.isEmpty()) {
                        if (!resultSent) { // 只有在之前没有成功的情况下才显示未找到
                            Toast.makeText(this, getString(R.string.no_qrcode_found), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    for (Barcode barcode : barcodes) {
                        String rawValue = barcode.getRawValue();
                        if (rawValue != null && !rawValue.isEmpty()) {
                            Logger.d(TAG, "processImageFromGallery: 相册条码已找到: " + rawValue);
                            if (!resultSent) { // 检查标志，防止重复发送结果
                                resultSent = true;
                                sendScanResult(rawValue);
                                barcodeScanner.close(); // 关闭扫描器
                                return; // 找到结果后退出
                            }
                            // Reached when a value exists but a result was already sent, so
                            // neither a duplicate result nor the not-found toast appears.
                            return;
                        }
                    }
                    // 如果遍历完所有条码都没有有效的 rawValue
                    if (!resultSent) {
                        Toast.makeText(this, getString(R.string.no_qrcode_found), Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> {
                    Logger.e(TAG, "processImageFromGallery: 失败回调。", e);
                    Toast.makeText(this, getString(R.string.qrcode_recognition_failed), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Posts to the UI thread because the camera path can reach here from a listener. If the
     * activity is already finishing or destroyed, it skips both the feedback and the result, so a
     * second result cannot replace the first.
     */
    private void sendScanResult(String result) {
        Logger.d(TAG, "sendScanResult: 准备发送结果: " + result);

        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                triggerFeedback();

                Logger.d(TAG, "sendScanResult: 通过 Intent 发送结果。");
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SCAN_RESULT, result);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                Logger.d(TAG, "sendScanResult: Activity 已结束。");
            } else {
                Logger.w(TAG, "sendScanResult: Activity 正在结束或已销毁，不发送结果。");
            }
        });
    }

    /**
     * Vibrates for 100 ms using the API for each level: VibratorManager from API 31,
     * VibrationEffect from API 26, and the older duration-only call below that. Only the pre-31
     * paths check for a null or absent vibrator. The beep follows either way.
     */
    private void triggerFeedback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            Vibrator defaultVibrator = vibratorManager.getDefaultVibrator();
            defaultVibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            }
        }

        // Beeps for 150 ms at maximum volume on the music stream, and releases the generator once
        // the beep has played.
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        // The handler uses the main looper, so the release still runs after finish() closes this
        // activity.
        new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
    }

    /**
     * When no camera is bound or it has no flash, the state and icon are left unchanged and only a
     * warning is logged.
     */
    private void toggleFlashlight() {
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            isFlashlightOn = !isFlashlightOn;
            camera.getCameraControl().enableTorch(isFlashlightOn);
            Logger.d(TAG, "toggleFlashlight: 闪光灯 " + (isFlashlightOn ? "开启" : "关闭"));
            updateFlashlightIcon();
        } else {
            Logger.w(TAG, "toggleFlashlight: 相机或闪光灯单元不可用。");
        }
    }

    /**
     * Called after every change to isFlashlightOn so the icon matches the requested torch state.
     */
    private void updateFlashlightIcon() {
        if (isFlashlightOn) {
            ivFlashlight.setImageResource(R.drawable.ic_flashlight_on);
        } else {
            ivFlashlight.setImageResource(R.drawable.ic_flashlight_off);
        }
    }

    /**
     * Picks the read permission by API level: READ_EXTERNAL_STORAGE below 33 and READ_MEDIA_IMAGES
     * from 33. From 34 only READ_MEDIA_VISUAL_USER_SELECTED is checked. For example, on API 34
     * with only selected photos allowed, that check passes and the picker opens without asking
     * again.
     */
    private void checkStoragePermissionAndOpenGallery() {
        Logger.d(TAG, "checkStoragePermissionAndOpenGallery: 进入方法。");

        if (requestStoragePermissionLauncherForGallery == null) {
            Logger.e(TAG, "checkStoragePermissionAndOpenGallery: requestStoragePermissionLauncherForGallery 为空，这不应该发生。");
            initializeLaunchers();
            if (requestStoragePermissionLauncherForGallery == null) {
                Toast.makeText(this, "发生内部错误，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String permissionToRequest;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.d(TAG, "checkStoragePermissionAndOpenGallery: 目标权限: READ_MEDIA_IMAGES");
            permissionToRequest = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            Logger.d(TAG, "checkStoragePermissionAndOpenGallery: 目标权限: READ_EXTERNAL_STORAGE");
            permissionToRequest = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        // On API 34 and above READ_MEDIA_VISUAL_USER_SELECTED is checked, and it is requested together
        // with READ_MEDIA_IMAGES, so that the user can allow all photos or only selected ones.
        String[] permissionsToRequest = {permissionToRequest};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionToRequest = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
            permissionsToRequest = new String[]{Manifest.permission.READ_MEDIA_IMAGES, permissionToRequest};
        }

        // The check covers one permission, but the request may cover two; the launcher callback
        // opens the gallery if any of them is granted.
        if (ContextCompat.checkSelfPermission(this, permissionToRequest) == PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "checkStoragePermissionAndOpenGallery: 权限已授予，调用 openGallery。");
            openGallery();
        } else {
            Logger.d(TAG, "checkStoragePermissionAndOpenGallery: 权限未授予，请求权限 " + permissionToRequest);
            requestStoragePermissionLauncherForGallery.launch(permissionsToRequest);
        }
        Logger.d(TAG, "checkStoragePermissionAndOpenGallery: 退出方法。");
    }

    private void openGallery() {
        Logger.d(TAG, "openGallery: 进入方法，创建 ACTION_PICK Intent。");
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            if (imagePickerLauncher == null) {
                Logger.e(TAG, "openGallery: imagePickerLauncher 为空，这不应该发生。");
                initializeLaunchers();
                if (imagePickerLauncher == null) {
                    Toast.makeText(this, "发生内部错误，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Logger.d(TAG, "openGallery: 启动 imagePickerLauncher。");
            imagePickerLauncher.launch(intent);
            Logger.d(TAG, "openGallery: imagePickerLauncher 启动成功。");
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "openGallery: 未找到处理图片选择的 Activity。", e);
            Toast.makeText(this, "未找到可用于选择图片的相册应用。", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.e(TAG, "openGallery: 尝试打开相册时发生异常。", e);
            Toast.makeText(this, "无法打开相册。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts the camera when permission is held and no camera is bound yet, or when the provider
     * future is missing or still pending. For example, a user who grants camera access in system
     * settings and returns has camera == null, so startCamera runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume: Activity 已恢复。");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (cameraProviderFuture == null || !cameraProviderFuture.isDone() || camera == null) {
                Logger.d(TAG, "onResume: 相机权限已授予，确保相机在未启动的情况下启动。");
                startCamera();
            }
        }
    }

    /**
     * The torch is turned off on every pause and the icon is reset, so a resumed screen starts
     * with the torch off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause: Activity 已暂停。");
        if (camera != null && camera.getCameraInfo().hasFlashUnit() && isFlashlightOn) {
            Logger.d(TAG, "onPause: 关闭闪光灯。");
            camera.getCameraControl().enableTorch(false);
            isFlashlightOn = false;
            updateFlashlightIcon();
        }
    }

    /**
     * Stops the analyzer thread and releases the scanner; both were created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy: Activity 正在销毁。");
        if (cameraExecutor != null && !cameraExecutor.isShutdown()) {
            cameraExecutor.shutdown();
            Logger.d(TAG, "onDestroy: CameraExecutor 已关闭。");
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
            Logger.d(TAG, "onDestroy: BarcodeScanner 已关闭。");
        }
    }

    /**
     * Permission results for this class arrive through the launcher callbacks registered in
     * initializeLaunchers; this override only logs the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);
    }
}
