/*
 * Event with no fields; posting an instance is itself the whole signal.
 */
package si.pelmetra.diet2go.bus.event;

public class ProfileSyncedEvent {

	public ProfileSyncedEvent() {
	
	}
}
