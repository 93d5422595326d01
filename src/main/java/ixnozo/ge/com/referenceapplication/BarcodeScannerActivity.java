/*
 * Scans a barcode with the camera and returns the outcome to the caller through the result intent.
 * If the camera permission is already held, scanning starts in onCreate; otherwise it starts only
 * from onRequestPermissionsResult once the permission is granted. A denial goes straight to
 * completeFail. To scan, the "inputData" extra is parsed into one config object, which configures
 * both a handler and a view before the handler starts scanning with this activity. Both
 * completeSuccess and completeFail set the result and finish the activity.
 */
package ixnozo.ge.com.referenceapplication;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import javax.annotation.Nonnull;

import rentavia.camera.barcode.BarcodeScannerConfigProcessor;
import rentavia.camera.barcode.BarcodeScannerHandler;
import rentavia.camera.barcode.BarcodeScannerView;
import rentavia.camera.barcode.model.BarcodeScannerConfig;
import rentavia.errors.WellKnownErrorCode;

/**
 * Runs the barcode scanner and returns the scanned text and symbology,
 * or an error code and message, in the result intent.
 */
public class BarcodeScannerActivity extends AppCompatActivity {
    public static final String BARCODE_KEY = "text";
    public static final String FORMAT_KEY = "symbology";
    public static final String ERROR_CODE_KEY = "code";
    public static final String ERROR_CODE_MSG = "message";
    public static final int BARCODE_SCANNER_ACTIVITY = 123;
    public static final String INPUT_DATA_KEY = "inputData";
    /**
     * Checked in onRequestPermissionsResult, so results for other permission requests are ignored.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 1001;

    private BarcodeScannerHandler barcodeScannerHandler;
    private final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA"};
    private final String PERMISSIONS_NOT_GRANTED_MSG = "Permissions to run barcode scanner were not provided";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        // If permission is missing, nothing is scanned until the user answers the permission
        // dialog.
        if(allPermissionsGranted()) {
            launchScanning();
        } else {
            ActivityCompat.requestPermissions(this,REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    protected void onDestroy() {
        // The handler is still null if scanning never started, for example when permission was
        // denied, so the null check prevents a crash on exit.
        if(barcodeScannerHandler != null) barcodeScannerHandler.close();
        super.onDestroy();
    }

    public void completeSuccess(@Nonnull String text, @Nonnull String symbology) {
        Intent intent = new Intent();
        intent.putExtra(BARCODE_KEY, text);
        intent.putExtra(FORMAT_KEY, symbology);
        setResult(AppCompatActivity.RESULT_OK, intent);
        finish();
    }

    public void completeFail(@Nonnull String code, @Nonnull String message) {
        Intent intent = new Intent();
        intent.putExtra(ERROR_CODE_KEY, code);
        intent.putExtra(ERROR_CODE_MSG, message);
        // A failure also reports RESULT_OK. The caller must tell success from failure by whether
        // the result holds "text"/"symbology" or "code"/"message".
        setResult(AppCompatActivity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // The real permission state is checked again instead of reading grantResults. If the
            // dialog is cancelled, grantResults is empty and the check fails, so this case is also
            // handled as a denial.
            if (allPermissionsGranted()) {
                launchScanning();
            } else {
                completeFail(WellKnownErrorCode.PERMISSIONS_NOT_GRANTED.toString(), PERMISSIONS_NOT_GRANTED_MSG);
            }
        }
    }

    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            // Returns false at the first permission not granted. Only the camera permission is
            // listed, so this is one check.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void launchScanning() {
        BarcodeScannerConfigProcessor barcodeScannerConfigProcessor = new BarcodeScannerConfigProcessor();
        String barcodeConfig = getIntent().getStringExtra(INPUT_DATA_KEY);
        // The same config object is passed to both the handler and the view, so both are set up
        // from one parse of the input string.
        BarcodeScannerConfig barcodeScannerConfig = barcodeScannerConfigProcessor.process(barcodeConfig);
        barcodeScannerHandler = new BarcodeScannerHandler();
        barcodeScannerHandler.configure(barcodeScannerConfig);
        BarcodeScannerView barcodeScannerView = new BarcodeScannerView();
        barcodeScannerView.configure(barcodeScannerConfig);
        barcodeScannerHandler.scan(this, barcodeScannerView);
    }

    // Back presses are ignored while scanning.
    @Override
    public void onBackPressed() {
    }
}
