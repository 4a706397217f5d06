/*
 * Builds a frame whose one plane holds each pixel's luma, 0.299 R + 0.587 G + 0.114 B rounded
 * down; a real YUV_420_888 image has three planes, Y, U and V.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for a CameraX camera frame (a device: no camera here): a YUV image whose Y plane is the
 * luminance of a picture; close() releases it.
 */
final class PictureFrame implements ImageProxy {
    private Image image;

    PictureFrame(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luminance[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        image = new LuminanceImage(width, height, ByteBuffer.wrap(luminance));
    }

    @Override
    public synchronized Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        // Rotation is always 0 here, whereas CameraX frames report the rotation needed for sensor
        // and display.
        return () -> 0;
    }

    @Override
    public synchronized void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }

    private static final class LuminanceImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        LuminanceImage(int width, int height, ByteBuffer y) {
            this.width = width;
            this.height = height;
            this.planes = new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return y;
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
