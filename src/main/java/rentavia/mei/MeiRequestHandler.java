/*
 * Registers a listener on the MEI transport. For each incoming message, it stores the user id,
 * caches the message under a fresh random request id and posts a notification carrying that id.
 * Caching comes before the notification so that the id it announces already resolves in the cache.
 * Failures are logged for each message and not rethrown.
 */
package rentavia.mei;

import rentavia.mei.model.MeiMessage;
import rentavia.mei.model.MeiRequestState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handler for processing incoming MEI requests from other apps
 */
public class MeiRequestHandler {
	private static final Logger log = LoggerFactory.getLogger(MeiRequestHandler.class);

	private final MEInterface meInterface;

	public MeiRequestHandler(MEInterface meInterface) {
		this.meInterface = meInterface;
	}

	public void run() {
		meInterface.listenRequest(this::processMeiRequest);
	}

	private void processMeiRequest(MeiMessage message) {
		try {
			String requestId = MeiUtil.createRequestId();
            MeiUtil.storeUserToSecureStore(MeiUtil.NEW_MEI_USER_KEY, message.getUserId());

			// cache MEI message
			MeiRequestState.cacheMeiMessage(message, requestId);

			// notify about mei request
			MeiUtil.notifyNewMeiRequest(requestId, message.getRequest());
		} catch (Exception e) {
			log.error("Unable to process MEI message", e);
		}
	}

}
