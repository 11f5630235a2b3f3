package si.pelmetra.diet2go.bus.event;

/**
 * User session has been initialized.
 */
public class NewUserSessionEvent {

	/**
	 * Has no fields; its type alone signals that a session began.
	 */
	public NewUserSessionEvent(){
	}
}
