/*
 * Event with no fields; its type alone is the signal it carries.
 */
package si.pelmetra.diet2go.bus.event;

public class OnTimeClickedEvent {
	
	public OnTimeClickedEvent() {
		
	}
}
