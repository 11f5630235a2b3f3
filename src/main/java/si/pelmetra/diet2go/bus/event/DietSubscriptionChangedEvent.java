package si.pelmetra.diet2go.bus.event;

/**
 * Signals a change of the diet subscription.
 */
public class DietSubscriptionChangedEvent {

	/**
	 * Has no fields; its type alone signals the subscription change.
	 */
	public DietSubscriptionChangedEvent() {

	}
}
