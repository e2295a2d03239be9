package com.pelrator.attendance;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The QR scanner screen: zxing-android-embedded's capture screen, named by ScanOptions.setCaptureActivity. */
public class CustomScannerActivity extends CaptureActivity {
}
