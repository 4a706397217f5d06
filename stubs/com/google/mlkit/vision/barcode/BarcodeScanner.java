/*
 * Decodes barcodes with ZXing: the constructor turns the option bits into a set of allowed
 * formats, and process reads the frame's first plane or the bitmap's pixels as brightness, then
 * decodes once.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for ML Kit's BarcodeScanner (ML Kit's detector is a native library that cannot load on the
 * JVM): decodes with ZXing, only in the formats that the options name.
 */
public final class BarcodeScanner {
    private final Map<DecodeHintType, Object> hints;

    BarcodeScanner(int formats) {
        Set<BarcodeFormat> possible = EnumSet.noneOf(BarcodeFormat.class);
        if ((formats & Barcode.FORMAT_CODE_128) != 0) possible.add(BarcodeFormat.CODE_128);
        if ((formats & Barcode.FORMAT_CODE_39) != 0) possible.add(BarcodeFormat.CODE_39);
        if ((formats & Barcode.FORMAT_EAN_13) != 0) possible.add(BarcodeFormat.EAN_13);
        if ((formats & Barcode.FORMAT_EAN_8) != 0) possible.add(BarcodeFormat.EAN_8);
        if ((formats & Barcode.FORMAT_QR_CODE) != 0) possible.add(BarcodeFormat.QR_CODE);
        if ((formats & Barcode.FORMAT_UPC_A) != 0) possible.add(BarcodeFormat.UPC_A);
        hints = Map.of(DecodeHintType.POSSIBLE_FORMATS, possible);
    }

    /** The codes found (empty when none); a failed Task when the image cannot be decoded at all. */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(luminance(image)));
            String text = new MultiFormatReader().decode(binary, hints).getText();
            // At most one code comes back per image, unlike ML Kit, which can report several in
            // one frame.
            return Tasks.forResult(Collections.singletonList(new Barcode(text)));
        } catch (ReaderException e) {
            return Tasks.forResult(Collections.emptyList());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * An empty body here, unlike ML Kit, where close releases the detector.
     */
    public void close() {
    }

    private static LuminanceSource luminance(InputImage image) {
        Image media = image.getMediaImage();
        if (media != null) {
            Image.Plane y = media.getPlanes()[0];
            ByteBuffer buffer = y.getBuffer().duplicate();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return new PlanarYUVLuminanceSource(data, y.getRowStride(), media.getHeight(), 0, 0,
                    media.getWidth(), media.getHeight(), false);
        }
        Bitmap bitmap = image.getBitmapInternal();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }
}
