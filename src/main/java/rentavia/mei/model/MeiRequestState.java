/*
 * Process-wide static cache of messages keyed by id. It uses a ConcurrentHashMap, so threads can
 * cache and clear entries concurrently. The two snapshot methods build new HashMaps:
 * getAllMeiRequests shares the cached request objects, while getAllMeiMessages stores getCopy
 * results, which are null where copying fails.
 */
package rentavia.mei.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeiRequestState {

    private static Map<String, MeiMessage> state = new ConcurrentHashMap<>();

    public static Map<String, MeiRequest> getAllMeiRequests() {
        Map<String, MeiRequest> allMeiRequests = new HashMap<>();
        for (Map.Entry<String, MeiMessage> entry : state.entrySet()) {
            allMeiRequests.put(entry.getKey(), entry.getValue().getRequest());
        }
        return allMeiRequests;
    }

    public static Map<String, MeiMessage> getAllMeiMessages() {
        Map<String, MeiMessage> allMeiMessages = new HashMap<>();
        for (Map.Entry<String, MeiMessage> entry : state.entrySet()) {
            allMeiMessages.put(entry.getKey(), entry.getValue().getCopy());
        }
        return allMeiMessages;
    }

    /**
     * Linear scan returning the first item whose id equals dataId, or null when none match;
     * meiMessageId must already be cached.
     */
    public static AdditionalData getMeiRequestAdditionalData(String meiMessageId, String dataId) {
        List<AdditionalData> additionalDataList = state.get(meiMessageId).getAdditionalData();
        for (AdditionalData additionalData : additionalDataList) {
            if (dataId.equals(additionalData.getId())) {
                return additionalData;
            }
        }
        return null;
    }

    public static List<AdditionalData> getAdditionalDataList(String meiId) {
        // Returns the cached message's own list, so changes to it affect the cached message.
        return state.get(meiId).getAdditionalData();
    }

    public static void cacheMeiMessage(MeiMessage cacheMeiMessage, String meiMessageId) {
        state.put(meiMessageId, cacheMeiMessage);
    }

    public static void clearCachedMeiRequest(String requestId) {
        state.remove(requestId);
    }

    public static void clearAllCachedMeiRequests() {
        state.clear();
    }
}
