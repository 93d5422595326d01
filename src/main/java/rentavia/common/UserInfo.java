/*
 * Looks up the current user and other users through the /user service and returns null on any
 * failure. getUserDetail returns the raw body of GET /user/{name} when the status is 200.
 * getUserId reads the "username" field from GET /user, and getCouchbaseCompatibleUserId passes
 * that id through CbDocumentManager.encodeName.
 */
package rentavia.common;

import com.ge.dig.sws.grid.enums.RequestMethod;

import java.net.HttpURLConnection;

import javax.annotation.Nullable;

import rentavia.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfo {

    private static final Logger log = LoggerFactory.getLogger(UserInfo.class);

    private static final String USER_INFO_ENDPOINT = "/user";
    private static final String USER_ID_NAME = "username";

    @Nullable
    public static String getUserDetail(String userName) {
        /**
         * GET /user/{username}
         */

        try (HttpClient client = new HttpClient(
                PmapiConnectionBuilder.create()
                        .setPath(USER_INFO_ENDPOINT + "/" + userName)
                        .setMethod(RequestMethod.GET)
                        .build())) {
                Integer statusCode = client.getStatusCode();
                // The status is an Integer, so it is checked for null before it is compared, which
                // avoids an unboxing exception.
                if (statusCode != null && statusCode == 200) {
                    return client.getResponseAsType(String.class);
                }

                // Any status other than 200, including a null one, is logged and ends in null.
                log.error("Received a {} status code from the server for {}", statusCode, client.getUrl());
            return null;
        } catch (Exception e) {
            log.error("Unable to read the user details", e);
            return null;
        }
    }

    @Nullable
    public static String getUserId() {
        /**
         * GET /user
         */
        HttpURLConnection conn =
                PmapiConnectionBuilder.create()
                        .setPath(USER_INFO_ENDPOINT)
                        .setMethod(RequestMethod.GET)
                        .addHeader("Accept", "application/json")
                        .build();

        // A null connection from the builder ends the lookup before any parsing.
        if (conn == null) {
            log.error("Error create connection");
            return null;
        }

        JSONObject data = HttpUtil.parseResponseBodyIntoJson(conn);
        if (data != null) {
            try {
                // isNull is true both when the key is missing and when it holds JSON null, so
                // either case falls through to null instead of throwing.
                if (!data.isNull(USER_ID_NAME)) {
                    return data.getString(USER_ID_NAME);
                }
            } catch (JSONException e) {
                // A JSONException is only printed here, and the method then returns null.
                e.printStackTrace();
            }
        }

        return null;
    }

    @Nullable
    public static String getCouchbaseCompatibleUserId() {
        String userId = getUserId();
        // encodeName only ever receives a non-null id, because a failed lookup returns null before
        // it.
        if (userId == null) {
            return null;
        }
        return CbDocumentManager.encodeName(userId);
    }
}
