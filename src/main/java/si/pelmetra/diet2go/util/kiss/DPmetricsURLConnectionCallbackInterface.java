/*
 * Receives the integer response code once a connection finishes.
 */
package si.pelmetra.diet2go.util.kiss;

public interface DPmetricsURLConnectionCallbackInterface {
	public void finished(int response_code);
}
