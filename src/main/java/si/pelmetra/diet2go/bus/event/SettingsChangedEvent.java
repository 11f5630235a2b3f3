/*
 * Event with no fields; subscribers react to its type alone.
 */
package si.pelmetra.diet2go.bus.event;

public class SettingsChangedEvent {
	
	public SettingsChangedEvent() {
		
	}
}
