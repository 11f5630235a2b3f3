/*
 * Event with no fields, posted by the height and weight pickers after saving a value or toggling
 * units.
 */
package si.pelmetra.diet2go.bus.event;

public class ProfileUpdatedEvent {

	public ProfileUpdatedEvent() {

	}
}
