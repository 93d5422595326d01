/*
 * Handles a POST to "system/close" by replying {"value":"ok"}, or status 500 if the JSON cannot be
 * built, then completing the session and finishing the main activity through its static instance.
 */
package rentavia.system;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

@RequestMapping("system")
public class RentaviaSystemService {

	private static final Logger log = LoggerFactory.getLogger(RentaviaSystemService.class);

	@RequestCompleteOnReturn
	@RequestMapping(method = RequestMethod.POST, value = "close")
	public void getServer(ServiceSession session) {

		try {
			// Double-brace initialisation creates an anonymous JSONObject subclass whose
			// initialiser calls put, so a JSONException from it is caught below.
			session.respondWithStatusCodeAndJSON(200, new JSONObject() {{
				put("value", "ok");
			}});
		} catch (JSONException e) {
			log.error("Unable to build server endpoint json object", e);
			session.respondWithStatusCode(500);
		}
		// Complete the session before closing the activity so that the caller gets a reply.
		session.completeSession();
		// Requires MainActivity.instance to be set when this endpoint is called.
		MainActivity.instance.finish();
	}
}
