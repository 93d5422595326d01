package rentavia.mei;

import com.ge.dig.sws.grid.core.MobileManager;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rentavia.common.RentaviaProperties;
import rentavia.common.SecureStorage;
import rentavia.mei.model.MeiRequest;
import rentavia.notification.MeiNotification;
import rentavia.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeiUtil {
    private static final Logger log = LoggerFactory.getLogger(MeiUtil.class);
    private static SecureStorage secureStorage = SecureStorage.create();

    public static final String NEW_MEI_USER_KEY = "new_mei_user";
    public static final String MEI_USER_EMPTY = "mei_user_empty";


    private static int storeInSecureStorage(String key, String userId) throws InterruptedException {
        int statusCode = secureStorage.putMeiUser(key, userId);

        // retry to re-write the same user
        for( int attempts = 0; attempts < RentaviaProperties.instance().getMaxRetriesToSaveMeiUser() && statusCode == HttpURLConnection.HTTP_BAD_REQUEST; attempts++ )
        {
            log.warn(String.format("Waiting to re write the %s", key));

            // wait 1 sec to re-write the new user
            TimeUnit.SECONDS.sleep(1);

            statusCode = secureStorage.putMeiUser(key, userId);
        }

        return statusCode;
    }

    /**
     * Save the userId into secure storage
     * @param key
     * @param userId
     * @throws InterruptedException
     * @return the status code of the store operation
     */
    static int storeUserToSecureStore(String key, String userId) throws InterruptedException {

        if (StringUtil.isBlank(key)) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        // store a placeholder value when no userId is given
        if (StringUtil.isBlank(userId)) {
            log.debug(String.format("No userId found to be saved, setting it to empty as %s in secure storage...", key));
            userId = MEI_USER_EMPTY;
        }

        return storeInSecureStorage(key, userId); // return the status code to sender
    }

    static String createRequestId() {
        return UUID.randomUUID().toString();
    }

    static void notifyNewMeiRequest(String requestId, MeiRequest meiRequest) {
        MobileManager.instance().getNotificationSender().postNotification(new MeiNotification(requestId, meiRequest));
    }
}
