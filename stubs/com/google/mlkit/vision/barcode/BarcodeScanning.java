package com.google.mlkit.vision.barcode;

/** Stand-in for ML Kit's BarcodeScanning (ML Kit's detector cannot load on the JVM): hands out ZXing-backed scanners. */
public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }
}
