/*
 * Event carrying a diet start time as a long value.
 */
package si.pelmetra.diet2go.bus.event;

public class DietStartDateSetEvent {

	public long time;

	public DietStartDateSetEvent(long time) {
		this.time = time;
	}
}
