package si.pelmetra.diet2go.bus.event;

/**
 * Event for a private message to the user with the given id and nickname.
 */
public class PrivateMessageEvent {
	
	/**
	 * Both fields are private and have no getters, so subscribers cannot read them.
	 */
	private String id;
	private String nickname;
	
	public PrivateMessageEvent(String id, String nickname) {
		this.id = id;
		this.nickname = nickname;
	}

}
