/*
 * Event carrying the email address chosen in the email picker dialog.
 */
package si.pelmetra.diet2go.bus.event;

public class EmailPickedEvent {
	public String email;
	
	public EmailPickedEvent(String email) {
		this.email = email;
	}
}
