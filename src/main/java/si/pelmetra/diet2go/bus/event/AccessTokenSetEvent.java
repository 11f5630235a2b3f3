/*
 * Event holding an access token string and an integer mode that is meant to be one of the sign-up,
 * sign-in or sign-out constants below.
 */
package si.pelmetra.diet2go.bus.event;

public class AccessTokenSetEvent extends Object {

	/**
	 * The constructor stores any integer as mode without checking it against these codes.
	 */
	public final static int MODE_SIGNUP = 1;
	public final static int MODE_SIGNIN = 2;
	public final static int MODE_SIGNOUT = 3;
	
	/** Newly acquired access token. */
	public String token;
	
	/** Authorization mode. */
	public int mode;
	
	public AccessTokenSetEvent(String token, int mode){
		this.token = token;
		this.mode = mode;
	}
}
