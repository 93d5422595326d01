/*
 * Exposes MEI operations as request handlers under the mei path. They fetch additional data
 * attached to a cached request, re-post notifications for cached requests, delete cached requests,
 * forward outgoing messages and answer a status check. Cached requests and their data are read
 * from MeiRequestState, which the incoming-message handler fills. Outgoing messages go either to
 * ExternalAppCaller for the native scheme or to the MEI transport, which setMeInterface can
 * replace.
 */
package rentavia.mei;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;

import rentavia.mei.impl.IntentMeInterface;
import rentavia.mei.model.AdditionalData;
import rentavia.mei.model.AdditionalDataMeta;
import rentavia.mei.model.MeiMessage;
import rentavia.mei.model.MeiRequest;
import rentavia.mei.model.MeiRequestState;
import rentavia.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MEI Service
 */
@RequestMapping("mei")
public class MeiService {
	private static final Logger log = LoggerFactory.getLogger(MeiService.class);

	private ObjectMapper objectMapper;

	private MEInterface meInterface;
	private ExternalAppCaller externalAppCaller;

	public MeiService() {
		// With default view inclusion off, properties that have no view annotation are left out
		// when writing with the AdditionalDataMeta view.
		this.objectMapper = new ObjectMapper().disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
		this.meInterface = IntentMeInterface.INSTANCE;
		this.externalAppCaller = ExternalAppCaller.getInstance();
	}

	@RequestCompleteOnReturn
	@RequestMapping(method = RequestMethod.GET, value = "data/{requestId}")
	public void data(ServiceSession session,
					 @PathVariable("requestId") String requestId,
					 @RequestParam(location = ParamLocation.QUERY, required = false, value = "dataId") String dataId,
					 @RequestParam(location = ParamLocation.QUERY, required = false, value = "mimeType") String mimeType) {
		try {
			// A missing dataId or mimeType means a listing: the response is the metadata of all
			// additional data for the request.
			if (StringUtil.isEmpty(dataId) || StringUtil.isEmpty(mimeType)) {
				session.respondWithStatusCodeAndBody(200, objectMapper.writerWithView(AdditionalDataMeta.class).writeValueAsString(
						new AdditionalDataMeta(MeiRequestState.getAdditionalDataList(requestId))
				));
			} else {
				// Query values arrive URL-encoded; for example, image%2Fpng becomes image/png
				// before it is used as the content type.
				dataId = URLDecoder.decode(dataId, "UTF-8");
				mimeType = URLDecoder.decode(mimeType, "UTF-8");

				byte[] contentData = getAdditionalData(requestId, dataId);

				// Null covers both an unknown id and a stored item whose type is not Byte.
				if (contentData == null) {
					session.respondWithStatusCodeAndCompleteSession(404);
					return;
				}

				session.response().addHeader("content-type", Collections.singletonList(mimeType));
				session.dataReturn(contentData);
			}
			session.respondWithStatusCodeAndCompleteSession(200);
		} catch (Exception e) {
			log.error("Error to get additional data", e);
			session.respondWithStatusCodeAndCompleteSession(500);
		}
	}

	@RequestCompleteOnReturn
	@RequestMapping(method = RequestMethod.GET, value = "notify")
	public void notifyByCachedRequest(ServiceSession session) {
		Map<String, MeiRequest> cache = MeiRequestState.getAllMeiRequests();

		// Each cached request is announced again under its original request id.
		for (Map.Entry<String, MeiRequest> entry : cache.entrySet()) {
			MeiUtil.notifyNewMeiRequest(entry.getKey(), entry.getValue());
		}

		int numberOfRequest = MeiRequestState.getAllMeiRequests().size();

		JSONObject response = new JSONObject();

		try {
			// The body has the form {"numRequests": n}, counted after the notifications were
			// posted.
			response.put("numRequests", numberOfRequest);
		} catch (JSONException e) {
			log.error("Unable to get the number of request", e);
			session.respondWithStatusCodeAndCompleteSession(500);
		}

		session.respondWithStatusCodeAndJSON(200, response);
	}

	@RequestCompleteOnReturn
	@RequestMapping(method = RequestMethod.DELETE, value = "meiRequest/{requestId}")
	public void deleteMeiRequest(ServiceSession session, @PathVariable("requestId") String requestId) {
		MeiRequestState.clearCachedMeiRequest(requestId);
		session.respondWithStatusCodeAndCompleteSession(200);
	}

	@RequestCompleteOnReturn
	@RequestMapping(method = RequestMethod.DELETE, value = "meiRequests")
	public void clearMeiRequestCache(ServiceSession session) {
		MeiRequestState.clearAllCachedMeiRequests();
		session.respondWithStatusCodeAndCompleteSession(200);
	}

	@RequestCompleteOnReturn
	@RequestMapping(method = RequestMethod.POST, value = "meiRequest")
	public void meiRequest(ServiceSession session) {
		try {
			MeiMessage message = objectMapper.readValue(session.request().rawBody(), MeiMessage.class);
			// A message with no destination scheme is not sent anywhere but still gets status 200.
			if( message.getRequest().getDestinationScheme() != null)
			{
				if( message.getRequest().getDestinationScheme().equals(ExternalAppCaller.NATIVE_APP_MEI_SCHEME_NAME) ) {
					externalAppCaller.callNative(message);
				} else {
					meInterface.sendRequest(message);
				}
			}
			session.respondWithStatusCodeAndCompleteSession(200);
		} catch (Exception e) {
			log.error("Unable to send outgoing mei request", e);
			session.respondWithStatusCodeAndCompleteSession(500);
		}
	}

	@RequestMapping(method = RequestMethod.GET, value = "status")
	public void status(ServiceSession session) {
		session.respondWithStatusCodeAndCompleteSession(200);
	}

	private byte[] getAdditionalData(String requestId, String dataId) {
		AdditionalData additionalData = MeiRequestState.getMeiRequestAdditionalData(requestId, dataId);

		if (additionalData == null) {
			return null;
		}

		// Only Byte data can be returned; other types are logged and yield null, which data turns
		// into a 404.
		switch (additionalData.getType()) {
			case Byte:
				return additionalData.getValue();
			default:
				log.error(String.format("Trying to retrieve unsupported additional data type %s", additionalData.getType()));
		}

		return null;
	}

	/**
	 * Package-private so that code in the same package can replace the transport.
	 */
	void setMeInterface(MEInterface mockMsgProcessor) {
		this.meInterface = mockMsgProcessor;
	}
}
