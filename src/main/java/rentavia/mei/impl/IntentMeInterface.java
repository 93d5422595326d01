/*
 * Sends and receives messages between apps as Android deep links. On sending, the message is
 * serialized to JSON into a "request" query parameter on the destination scheme URI, and its byte
 * payloads travel separately in an intent extra bundle. The intent is limited to the package that
 * a Couchbase configuration document maps to that scheme. On receiving, the URL is parsed on a new
 * thread, the JSON is read, byte payloads are restored from the extras, and the result goes to the
 * one listener held in a static field. listenRequest must therefore run before any request
 * arrives.
 */
package rentavia.mei.impl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import rentavia.common.CbDocumentManager;
import rentavia.common.RentaviaProperties;
import rentavia.map.tile.model.CouchbaseDocumentResponse;
import rentavia.mei.MEInterface;
import rentavia.mei.MeiObjectMapper;
import rentavia.mei.model.AdditionalData;
import rentavia.mei.model.MeiMessage;
import rentavia.mei.model.UnsupportedMeiMessageException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

public class IntentMeInterface implements MEInterface {

    private static final Logger log = LoggerFactory.getLogger(IntentMeInterface.class);
    /**
     * Single shared instance; the private constructor below keeps other code from creating more.
     */
    public static final IntentMeInterface INSTANCE = new IntentMeInterface();
    /**
     * The document name embeds the native code major version, so a major version of 3 reads
     * "mei_3_configuration" and each major version uses its own app registry.
     */
    private static final String MEI_CONFIGURATION_DOC_NAME = "mei_" + RentaviaProperties.instance().getNativeCodeVersion().getMajor() + "_configuration";
    private static final String sourceScheme = RentaviaProperties.instance().getMeiSchemeName();
    /**
     * Static, so a later listenRequest call replaces the consumer for every user of this class.
     */
    private static Consumer<MeiMessage> listenerConsumer;

    private CbDocumentManager cbDocumentManager = new CbDocumentManager(RentaviaProperties.instance().isCouchbaseSecure());
    /**
     * The mapper is given the min, max and current versions from properties; reads it rejects
     * raise UnsupportedMeiMessageException, handled in sendRequest and handleMeiRequest.
     */
    private MeiObjectMapper meiObjectMapper = new MeiObjectMapper(RentaviaProperties.instance().getMeiMinVersion(), RentaviaProperties.instance().getMeiMaxVersion(), RentaviaProperties.instance().getMeiCurrentVersion());

    private IntentMeInterface() {
    }

    @Override
    public void sendRequest(MeiMessage meiMessage) throws Exception {
        meiMessage.getRequest().setSourceScheme(formatScheme(sourceScheme));

        String destinationScheme = meiMessage.getRequest().getDestinationScheme();

        Intent intent = new Intent("android.intent.action.VIEW");

        List<AdditionalData> additionalData = meiMessage.getAdditionalData();
        // Byte payloads go into a Bundle keyed by each item's id instead of into the URI. Each
        // value is nulled after copying, so the JSON written below carries only the ids. This
        // changes the caller's message.
        if (additionalData != null) {
            Bundle byteBundle = new Bundle();
            for (AdditionalData data : additionalData) {
                byteBundle.putByteArray(data.getId(), data.getValue());
                data.setValue(null);
            }
            intent.putExtra(AdditionalData.DataType.Byte.getName(), byteBundle);
        }

        Uri uri = null;
        try {
            // appendQueryParameter URL-encodes the JSON. An UnsupportedMeiMessageException from
            // the mapper is logged and rethrown; other exceptions propagate through the throws
            // clause.
            uri = Uri.parse(destinationScheme).buildUpon()
                    .appendQueryParameter("request", meiObjectMapper.writeValueAsString(meiMessage))
                    .build();
        } catch (UnsupportedMeiMessageException e) {
            log.warn("Error while sending mei request. " + e.getMessage(), e);
            throw e;
        }

        intent.setData(uri);
        // When no registry entry matches, nothing is started and the method returns normally after
        // logging.
        String packageName = getPackageName(destinationScheme);
        if (packageName != null) {
            intent.setPackage(packageName);
            initiateDeepLinkRequest(intent);
        } else {
            log.error("There is no proper package name for scheme {}. Mei request is not sent", destinationScheme);
        }
    }

    @Override
    public void listenRequest(Consumer<MeiMessage> meiMessageListenerConsumer) {
        listenerConsumer = meiMessageListenerConsumer;
    }

    /**
     * Each call starts a new thread, so parsing and the listener callback run off the caller's
     * thread; any exception there is only logged.
     */
    public void receiveMeiIntentRequest(String url, Bundle intentExtras) {
        Thread thread = new Thread(() -> {
            try {
                URI uri = new URI(url);
                // The raw, still-encoded query is split first and only the "request" value is
                // decoded, so encoded '&' or '=' inside the JSON cannot break the split. A URL
                // without "request" passes null on.
                String query = uri.getRawQuery();
                Map<String, String> queryParams = getQueryParameters(query);
                String rawRequest = queryParams.get("request");
                String meiRequestJson = rawRequest == null ? null : URLDecoder.decode(rawRequest, "utf-8");
                handleMeiRequest(intentExtras, meiRequestJson);
            } catch (Exception e) {
                log.error("Unable to parse the MEI request into a JSON object", e);
            }
        });
        thread.start();
    }

    /**
     * If the read fails as unsupported, the JSON is read again with readValueWithoutScaling and
     * delivered with isVersionValid=false plus the message's version and the current, min and max
     * versions. When that second read gives null, a new message has no request, so
     * setRequestParameter does nothing and the listener receives an empty message.
     */
    void handleMeiRequest(Bundle intentExtras, String meiRequestJson) throws IOException {
        MeiMessage meiMessage;
        try {
            meiMessage = meiObjectMapper.readValue(meiRequestJson);
            if (meiMessage == null) {
                log.error("Mei message is null. See logs above for details");
                return;
            }
            resolveExternalResources(meiMessage, intentExtras);
            listenerConsumer.accept(meiMessage);
        } catch (UnsupportedMeiMessageException e) {
            log.warn("Error while receiving MEI request.  " + e.getMessage(), e);
            meiMessage = meiObjectMapper.readValueWithoutScaling(meiRequestJson);
            if (meiMessage == null) {
                meiMessage = new MeiMessage();
            }
            meiMessage.setRequestParameter("isVersionValid", false);
            meiMessage.setRequestParameter("meiRequestVersion", meiMessage.getVersion());
            meiMessage.setRequestParameter("meiCurrentVersion", RentaviaProperties.instance().getMeiCurrentVersion());
            meiMessage.setRequestParameter("minMeiVersion", RentaviaProperties.instance().getMeiMinVersion());
            meiMessage.setRequestParameter("maxMeiVersion", RentaviaProperties.instance().getMeiMaxVersion());
            listenerConsumer.accept(meiMessage);
        }
    }

    private void initiateDeepLinkRequest(Intent intent) {
        // Relies on the static MainActivity.instance being set when a request is sent.
        MainActivity.instance.startActivity(intent);
    }

    private String formatScheme(String scheme) {
        if (!scheme.contains("://")) {
            scheme += "://";
        }
        return scheme;
    }

    /**
     * Reverses the bundling in sendRequest: each item's value is looked up by its id, and ids
     * missing from the bundle get null. A failure, such as null extras or a message with no data
     * list, is logged and delivery goes on with values unset.
     */
    private void resolveExternalResources(MeiMessage meiMessage, Bundle intentExtras) {
        try {
            Bundle byteBundle = intentExtras.getBundle(AdditionalData.DataType.Byte.getName());
            if (byteBundle != null) {
                for (AdditionalData data : meiMessage.getAdditionalData()) {
                    data.setValue(byteBundle.getByteArray(data.getId()));
                }
            }
        } catch (Exception e) {
            log.error("Unable to get the external list property", e);
        }
    }

    private Map<String, String> getQueryParameters(String query) {
        Map<String, String> queryPairs = new HashMap<>();
        // For example, "request=a%3Db&x=1" gives {request: "a%3Db", x: "1"}; a repeated key keeps
        // its last value.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // split only at the first '=' so values containing '=' stay intact
            String[] keyValue = pair.split("=", 2);
            queryPairs.put(keyValue[0], keyValue[1]);
        }
        return queryPairs;
    }

    String getPackageName(String scheme) {
        try {
            CouchbaseDocumentResponse response = cbDocumentManager.getDocument(MEI_CONFIGURATION_DOC_NAME);
            if (response != null && response.isSuccessful()) {
                JSONArray appRegistry = response.getBody().getJSONObject("platforms").getJSONObject("android").getJSONArray("appRegistry");
                for (int i = 0; i < appRegistry.length(); i++) {
                    JSONObject appRegistryItem = appRegistry.getJSONObject(i);
                    if (scheme.equals(appRegistryItem.getString("scheme"))) {
                        return appRegistryItem.getString("packageName");
                    }
                }
            } else {
                log.error("Error read mei configuration.");
                log.debug("Mei configuration {}", response);
            }
        } catch (Exception e) {
            log.error("Error read package name for scheme " + scheme, e);
        }
        return null;
    }

    /**
     * Lets code in the same package replace the document manager that getPackageName reads from.
     */
    void setCbDocumentManager(CbDocumentManager cbDocumentManager) {
        this.cbDocumentManager = cbDocumentManager;
    }
}
