/*
 * Bridges a service session to the barcode scanner activity and answers the session with the
 * result. scan stores the session, puts the raw request body in the "inputData" extra and launches
 * the activity through MainActivity. When the activity returns, handleActivityOutput answers the
 * stored session according to the result code and extras. A cancel or a normal result becomes a
 * 200 JSON ScanResponse, while a "code" extra becomes a 500 permissions error. Only one session is
 * held, so each call to scan replaces the one before it.
 */
package rentavia.camera.barcode;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.network.ServiceSession;

import rentavia.camera.barcode.model.ScanResponse;
import rentavia.errors.APIErrorDTO;
import rentavia.errors.WellKnownErrorCode;
import rentavia.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.BarcodeScannerActivity;
import ixnozo.ge.com.referenceapplication.MainActivity;

/**
 * Controller class for processing camera requests
 */

public class BarcodeScannerService
{
    private final String JSON_FAILED_MSG = "Can't serialize/deserialize particular object/json";
    private final ObjectMapper objectMapper;
    private final Logger log;
    /**
     * Set by scan and answered later by handleActivityOutput.
     */
    private ServiceSession serviceSession;

    public BarcodeScannerService()
    {
        this.objectMapper = new ObjectMapper();
        this.log = LoggerFactory.getLogger(BarcodeScannerService.class);
    }

    public void scan(final ServiceSession session)
    {
        this.serviceSession = session;
        final Intent intent = new Intent(MainActivity.instance, BarcodeScannerActivity.class);
        // The body is passed on unparsed, as the raw JSON string.
        intent.putExtra("inputData", session.request().rawBody());
        MainActivity.instance.launchActivity(BarcodeScannerActivity.BARCODE_SCANNER_ACTIVITY, intent);
    }

    public void handleActivityOutput(final int resultCode, final @Nullable Intent data)
    {
        // A cancelled activity is reported to the caller as a successful scan with empty text and
        // symbology, not as an error.
        if(resultCode == Activity.RESULT_CANCELED)
        {
            log.info("Looks like barcode scanner activity was suddenly terminated");
            this.closeSessionWithSuccess("", "");
        }

        if(resultCode == Activity.RESULT_OK)
        {
            assert data != null;
            final String code = data.getStringExtra("code");
            // A "code" extra is how a failure is signalled; its "message" extra becomes the error
            // text of the 500 response.
            if(code != null)
            {
                log.error("Camera permissions were not granted");
                HttpUtil.respondWithError(serviceSession, 500, new APIErrorDTO(WellKnownErrorCode.PERMISSIONS_NOT_GRANTED, data.getStringExtra("message")));
            }
            else
            {
                this.closeSessionWithSuccess(data.getStringExtra("text"), data.getStringExtra("symbology"));
            }
        }
    }

    /**
     * Null text or symbology becomes "", so the JSON always carries string values; a serialisation
     * failure is answered with a 500 instead.
     */
    private void closeSessionWithSuccess(@Nullable String text, @Nullable String symbology)
    {
        final ScanResponse.Metadata metadata = new ScanResponse.Metadata();
        metadata.setSymbology(symbology == null ? "" : symbology);
        final ScanResponse scanResponse = new ScanResponse(text == null ? "" : text, metadata);
        try
        {
            final String jsonResponse = this.objectMapper.writeValueAsString(scanResponse);
            this.serviceSession.respondWithStatusCodeAndBody(200, jsonResponse);
            log.info("Barcode scanner request successfully completed");
        }
        catch (JacksonException e)
        {
            log.error("Could not serialize object to json response", e);
            HttpUtil.respondWithError(this.serviceSession, 500, new APIErrorDTO(WellKnownErrorCode.UNEXPECTED_SERVER_ERROR, JSON_FAILED_MSG));
        }
    }
}
