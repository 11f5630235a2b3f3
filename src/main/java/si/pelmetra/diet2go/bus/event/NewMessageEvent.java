/*
 * Event wrapping a single Message object for bus subscribers.
 */
package si.pelmetra.diet2go.bus.event;

import si.pelmetra.diet2go.http.entity.msg.Message;

public class NewMessageEvent {

	public Message message;

	public NewMessageEvent(Message message) {
		this.message = message;
	}

}
