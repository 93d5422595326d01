/*
 * Contract for a transport that sends MEI messages and delivers incoming ones to a callback.
 */
package rentavia.mei;

import java.util.function.Consumer;

import rentavia.mei.model.MeiMessage;

public interface MEInterface {
	void sendRequest(MeiMessage data) throws Exception;
	void listenRequest(Consumer<MeiMessage> messageReceiver);
}
