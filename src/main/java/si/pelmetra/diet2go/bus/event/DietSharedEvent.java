package si.pelmetra.diet2go.bus.event;

/**
 * Event telling that diet has just been shared.
 */
public class DietSharedEvent {

	/**
	 * Has no fields; its type alone is the message that a diet was shared.
	 */
	public DietSharedEvent(){

	}
}
