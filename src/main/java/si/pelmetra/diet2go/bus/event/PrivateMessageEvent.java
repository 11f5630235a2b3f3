package si.pelmetra.diet2go.bus.event;

/**
 * Event for a private message to the user with the given id and nickname.
 */
public class PrivateMessageEvent {
	
	/** The recipient's id and nickname, read by subscribers. */
	public String id;
	public String nickname;
	
	public PrivateMessageEvent(String id, String nickname) {
		this.id = id;
		this.nickname = nickname;
	}

}
