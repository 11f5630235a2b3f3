/*
 * Event carrying the new premium flag as a boolean.
 */
package si.pelmetra.diet2go.bus.event;

public class PremiumChangedEvent {

	public boolean isPremium;

	public PremiumChangedEvent(boolean isPremium) {
		this.isPremium = isPremium;
	}
}
