/*
 * Event with no fields, whose type alone signals its meaning to subscribers.
 */
package si.pelmetra.diet2go.bus.event;

public class YumPurchasedEvent {

	public YumPurchasedEvent() {
		
	}
}
