/*
 * Event carrying a single boolean toggle value for reminders.
 */
package si.pelmetra.diet2go.bus.event;

public class RemindersSetEvent {
	public boolean toggle;
	
	public RemindersSetEvent(boolean toggle) {
		this.toggle = toggle;
	}
}
