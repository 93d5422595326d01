/*
 * Drives a CameraX preview and image analysis and feeds the frames to an ML Kit barcode client.
 * configure must run before scan, because bindPreview reads the stored size, selector, mask and
 * torch flag. scan wires up the view and requests the camera provider asynchronously. Once the
 * provider is ready, bindPreview runs on the main thread: it builds the use cases, creates the
 * scanner, binds to the activity lifecycle and sets the torch. Frames are analysed on one
 * background thread while isBarcodeScannerEnabled is true. The first hit turns the flag off until
 * onScanPressed, and onCompletePressed hands the displayed result to the activity.
 */
package rentavia.camera.barcode;

import android.media.Image;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import rentavia.camera.barcode.model.BarcodeScannerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.BarcodeScannerActivity;

/**
 * Main logic responsible for processing barcodes with callbacks for handling results.
 */

public class BarcodeScannerHandler
{
    // region fields
    private final int FOCUS_TIMEOUT_SEC = 5;
    private final Logger log = LoggerFactory.getLogger(BarcodeScannerHandler.class);
    /**
     * Static, so every handler instance shares one worker thread and frames are analysed one at a
     * time.
     */
    private static final ExecutorService ANALYSIS_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Gate for analysis: true lets frames reach the scanner, the first successful scan sets it
     * false, and the scan button sets it true again. It is read on the analysis thread and written
     * from main-thread callbacks, hence atomic.
     */
    private final AtomicBoolean isBarcodeScannerEnabled;

    private BarcodeScanner scanner;
    private Size size;
    private int selector;
    private boolean torch;
    private int symbologies;
    private BarcodeScannerView barcodeScannerView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private CameraControl cameraControl;
    private BarcodeScannerActivity activity;
    // endregion

    public BarcodeScannerHandler()
    {
        isBarcodeScannerEnabled = new AtomicBoolean(true);
    }

    /**
     * Only copies values; nothing reaches the camera until bindPreview reads them.
     */
    public void configure(BarcodeScannerConfig config)
    {
        size = config.getSize();
        selector = config.getSelector();
        symbologies = config.getSymbologies();
        torch = config.getTorch();
    }

    public void scan(@Nonnull BarcodeScannerActivity activity, @Nonnull BarcodeScannerView view)
    {
        this.activity = activity;
        this.barcodeScannerView = view;

        // The view is launched before the provider is requested, so the preview view and the
        // buttons exist by the time bindPreview and the scan callbacks use them.
        view.launch(activity, this);

        cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        // acquireCameraProcess runs on the main thread once the provider future completes.
        cameraProviderFuture.addListener(this::acquireCameraProcess, ContextCompat.getMainExecutor(activity));
    }

    public void onCompletePressed()
    {
        // Passes whatever the view currently shows, so both values are "" if no scan has succeeded
        // yet.
        activity.completeSuccess(barcodeScannerView.getBarcodeString(), barcodeScannerView.getBarcodeFormat());
    }

    public void onScanPressed()
    {
        isBarcodeScannerEnabled.set(true);
    }

    public void handleTouchForFocus(View view, MotionEvent event)
    {
        // The tap position is converted by the preview's own factory, so the point follows the
        // displayed preview's coordinates.
        MeteringPoint mPoint = barcodeScannerView.getPreviewView().getMeteringPointFactory().createPoint(event.getX(), event.getY());
        // Autofocus only (FLAG_AF), and the camera drops the focus point after FOCUS_TIMEOUT_SEC
        // seconds.
        FocusMeteringAction action = new FocusMeteringAction.Builder(mPoint, FocusMeteringAction.FLAG_AF).setAutoCancelDuration(FOCUS_TIMEOUT_SEC, TimeUnit.SECONDS).build();
        cameraControl.startFocusAndMetering(action);
    }

    private void acquireCameraProcess()
    {
        try
        {
            // The listener fires only after the future is done, so get() returns at once rather
            // than blocking the main thread.
            bindPreview(cameraProviderFuture.get());
        }
        catch (ExecutionException | InterruptedException e)
        {
            log.error("Failed to acquire camera API due to: ", e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    private void bindPreview(final ProcessCameraProvider cameraProvider)
    {
        final Preview preview = new Preview.Builder()
                .setTargetResolution(size)
                .build();
        final CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(selector)
                .build();
        // KEEP_ONLY_LATEST drops frames while one is still open; because analyze closes a frame
        // only after ML Kit finishes, new frames are skipped during each detection.
        final ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(size)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(ANALYSIS_EXECUTOR, this::analyze);
        preview.setSurfaceProvider(barcodeScannerView.getPreviewView().getSurfaceProvider());
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(symbologies).build());
        // Clears earlier bindings so that binding again on the same provider does not conflict
        // with use cases left from a previous scan.
        cameraProvider.unbindAll();
        // Tied to the activity's lifecycle, so the camera starts and stops with the activity.
        androidx.camera.core.Camera camera = cameraProvider.bindToLifecycle(activity, cameraSelector, imageAnalysis, preview);
        cameraControl = camera.getCameraControl();
        cameraControl.enableTorch(torch);
        log.info("Barcode scanner start completed");
    }

    @SuppressWarnings("ConstantConditions")
    private void analyze(@Nonnull ImageProxy image)
    {
        // Every path must close the ImageProxy exactly once, or CameraX stops delivering frames. A
        // frame that is sent to the scanner is closed in the complete listener, which runs after
        // either success or failure.
        final Image media = image.getImage();
        if(media != null && isBarcodeScannerEnabled.get())
        {
            // The rotation is passed along so ML Kit decodes the frame in its upright orientation.
            final InputImage inputImage = InputImage.fromMediaImage(media, image.getImageInfo().getRotationDegrees());

            scanner.process(inputImage)
                    .addOnSuccessListener(this::onSuccessScan)
                    .addOnFailureListener(this::onFailScan)
                    .addOnCompleteListener(task -> image.close());
        }
        else
        {
            image.close();
        }
    }

    private void onSuccessScan(final List<Barcode> barcodes)
    {
        // An empty result leaves the gate open, so the following frames keep being analysed.
        if(barcodes.isEmpty()) return;

        // When a frame holds several barcodes, only the first in the list is reported.
        final Barcode barcodeData = barcodes.get(0);
        String barcodeString = barcodeData.getRawValue();
        String barcodeFormat = mapCodeToFormat(barcodeData.getFormat());
        // A format code missing from the table is shown as an empty string.
        if(barcodeFormat == null) barcodeFormat = "";

        log.info(String.format("Barcode scanned string: %s in format: %s", barcodeString, barcodeFormat));
        // Closes the gate so later frames are closed without analysis until the user presses the
        // scan button.
        isBarcodeScannerEnabled.set(false);
        barcodeScannerView.onSuccessScan(barcodeString, barcodeFormat);
    }

    private void onFailScan(final Exception e)
    {
        log.error("Barcode analysis crashed to process image: ", e);
    }

    /**
     * Releases the barcode client; the activity calls it when it is destroyed.
     */
    public void close()
    {
        if(scanner != null) scanner.close();
    }

    /**
     * Reverse lookup over the symbology table, for example FORMAT_QR_CODE → "QR_CODE"; returns
     * null when the code is absent. The == compares an Integer with an int, so it unboxes and
     * compares numbers.
     */
    private String mapCodeToFormat(int code)
    {
        if(!BarcodeScannerConfigProcessor.mapOfBarcodeSymbologies.containsValue(code)) return null;
        for(final Map.Entry<String, Integer> entry : BarcodeScannerConfigProcessor.mapOfBarcodeSymbologies.entrySet())
        {
            if(entry.getValue() == code) return entry.getKey();
        }
        return null;
    }
}
