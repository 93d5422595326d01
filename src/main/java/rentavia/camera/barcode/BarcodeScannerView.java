/*
 * Owns the widgets of the scanner screen and stores each result in its text views. configure
 * stores the two labels and must run before launch, which writes them into the views. launch looks
 * up the views, hides the result widgets and the scan button, and wires touch and both buttons to
 * the handler. onSuccessScan shows a result, beeps and reveals the scan button. The scan button
 * clears everything and reopens the handler's gate, and the back button hands the displayed text
 * and format to the handler. The getters read those text views back, so the screen itself is the
 * single store of the current result.
 */
package rentavia.camera.barcode;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import ge.com.mobileenterprise.R;

import javax.annotation.Nonnull;

import rentavia.camera.barcode.model.BarcodeScannerConfig;

/**
 * View class for configuring and launching barcode scanner.
 */

public class BarcodeScannerView
{
    // region constants
    private static final String SEPARATOR = ": ";
    private static final int VOLUME = ToneGenerator.MAX_VOLUME;
    /**
     * Beep length in milliseconds, played at full volume on the music stream.
     */
    private static final int BEEP_DURATION = 1000;
    // endregion

    private BarcodeScannerHandler barcodeScannerHandler;
    private PreviewView previewView;
    private TextView barcodeSymbologyLabelView;
    private TextView barcodeSymbologyValueView;
    private TextView barcodeTextView;
    private TextView scannerLabelView;
    private ToneGenerator toneGenerator;
    private ImageButton scanButton;
    private ImageButton backButton;
    private TextView barcodeAlert;

    private String formatLabel;
    private String scannerLabel;

    private Activity activity;

    public void configure(@Nonnull BarcodeScannerConfig config)
    {
        formatLabel = config.getBarcodeFormatLabel();
        scannerLabel = config.getBarcodeScannerLabel();
    }

    public void launch(@Nonnull Activity activity, @Nonnull BarcodeScannerHandler handler)
    {
        this.activity = activity;
        this.barcodeScannerHandler = handler;

        this.previewView = activity.findViewById(R.id.camera_view);
        this.previewView.setOnTouchListener(this::onTouch);

        this.barcodeTextView = this.activity.findViewById(R.id.barcode_text);

        this.barcodeSymbologyLabelView = this.activity.findViewById(R.id.barcode_symbology_label);
        this.barcodeSymbologyLabelView.setVisibility(View.INVISIBLE);
        // The label gets a ": " suffix, so the default reads "Format: "; it stays hidden until a
        // barcode is found.
        this.barcodeSymbologyLabelView.setText(formatLabel + SEPARATOR);

        this.barcodeSymbologyValueView = this.activity.findViewById(R.id.barcode_symbology_value);

        this.scannerLabelView = this.activity.findViewById(R.id.scanner_label);
        this.scannerLabelView.setText(scannerLabel);

        this.scanButton = this.activity.findViewById(R.id.scan_button);
        // Disabled and hidden until the first successful scan, so the user cannot rearm the
        // scanner while it is already looking.
        this.scanButton.setEnabled(false);
        this.scanButton.setVisibility(View.INVISIBLE);

        this.backButton = this.activity.findViewById(R.id.back_button);

        this.barcodeAlert = this.activity.findViewById(R.id.barcode_alert);
        this.barcodeAlert.setVisibility(View.INVISIBLE);

        this.backButton.setOnClickListener(this::onCompleteBtnPressed);
        this.scanButton.setOnClickListener(this::onScanBtnPressed);
        this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME);
    }

    public PreviewView getPreviewView()
    {
        return previewView;
    }

    /**
     * Called from the handler's ML Kit success listener, which was added without an executor and
     * so runs on the main thread, as these view updates require.
     */
    public void onSuccessScan(String barcodeString, String barcodeFormat)
    {
        this.barcodeTextView.setText(barcodeString);
        this.barcodeSymbologyValueView.setText(barcodeFormat);
        this.barcodeSymbologyLabelView.setVisibility(View.VISIBLE);
        this.toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
        this.scanButton.setEnabled(true);
        this.scanButton.setVisibility(View.VISIBLE);
        this.barcodeAlert.setText(barcodeString);
        this.barcodeAlert.setVisibility(View.VISIBLE);
    }

    public String getBarcodeString()
    {
        // An empty view gives "" rather than an empty CharSequence's string, which keeps the value
        // sent to the activity a plain string.
        return this.barcodeTextView.length() == 0 ? "" : this.barcodeTextView.getText().toString();
    }

    public String getBarcodeFormat()
    {
        return this.barcodeSymbologyValueView.length() == 0 ? "" : this.barcodeSymbologyValueView.getText().toString();
    }

    private boolean onTouch(final View v, final MotionEvent event)
    {
        switch (event.getAction())
        {
            // Claiming ACTION_DOWN is what makes the view deliver the matching ACTION_UP.
            case MotionEvent.ACTION_DOWN:
                return true;

            case MotionEvent.ACTION_UP:
                this.barcodeScannerHandler.handleTouchForFocus(v, event);
                // Focus is triggered on release, and performClick keeps the touch visible to
                // accessibility services.
                v.performClick();
                return true;

            default:
                return false;
        }
    }

    private void onCompleteBtnPressed(View w)
    {
        this.barcodeScannerHandler.onCompletePressed();
    }

    private void onScanBtnPressed(View w)
    {
        // Clears every result widget before reopening the gate, so the getters return "" until the
        // next barcode is found.
        barcodeSymbologyValueView.setText("");
        barcodeSymbologyLabelView.setVisibility(View.INVISIBLE);
        barcodeTextView.setText("");
        scanButton.setEnabled(false);
        scanButton.setVisibility(View.INVISIBLE);
        barcodeAlert.setText("");
        barcodeAlert.setVisibility(View.INVISIBLE);
        this.barcodeScannerHandler.onScanPressed();
    }
}
