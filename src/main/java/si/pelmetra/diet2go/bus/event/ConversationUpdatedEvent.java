/*
 * Event pairing a conversation with a state code, UPDATE or DELETE, whose values match the note on
 * threadState; the constructor stores any integer unchecked.
 */
package si.pelmetra.diet2go.bus.event;

import si.pelmetra.diet2go.http.entity.msg.Conversation;

public class ConversationUpdatedEvent {
	public static final int UPDATE = 1;
	public static final int DELETE = 2;

	public Conversation c;
	public int threadState; // 1 - updated; 2 - delete
	
	public ConversationUpdatedEvent(Conversation c, int threadState){
		this.c = c;
		this.threadState = threadState;
	}
}
