package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ML Kit's InputImage (ML Kit's detector cannot load on the JVM): a camera frame or a
 * picture read from a file, for the stand-in BarcodeScanner.
 */
public final class InputImage {
    private final Image mediaImage;
    private final Bitmap bitmap;

    private InputImage(Image mediaImage, Bitmap bitmap) {
        this.mediaImage = mediaImage;
        this.bitmap = bitmap;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, null);
    }

    /** Reads the picture through the ContentResolver; a file that is missing or no picture throws IOException. */
    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not a picture: " + imageUri);
            }
            return new InputImage(null, bitmap);
        }
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
