/*
 * Event pairing a forum thread with a state code, THREAD_UPDATE or THREAD_DELETE, matching the
 * note on threadState; the constructor stores any integer unchecked.
 */
package si.pelmetra.diet2go.bus.event;

import si.pelmetra.diet2go.http.entity.forum.ForumThread;

public class ThreadUpdatedEvent {
	public static final int THREAD_UPDATE = 1;
	public static final int THREAD_DELETE = 2;
	
	public ForumThread thread;
	public int threadState; // 1 - updated; 2 - delete
	
	public ThreadUpdatedEvent(ForumThread thread, int threadState){
		this.thread = thread;
		this.threadState = threadState;
	}
}
