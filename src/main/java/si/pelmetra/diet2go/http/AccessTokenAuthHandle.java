package si.pelmetra.diet2go.http;

import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.http.HttpRequest;

import java.net.HttpURLConnection;

/**
 * Sends the login token as "Authorization: Bearer <token>". The token is already known, so there
 * is no interactive sign-in and a rejected token is handed back to the caller as it is.
 */
public class AccessTokenAuthHandle extends AccountHandle {

	private final String token;

	public AccessTokenAuthHandle(String token) {
		this.token = token;
	}

	@Override
	public boolean authenticated() {
		return true;
	}

	@Override
	protected void auth() {
		// never called while authenticated() is true
	}

	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
		// a guest has no token and sends no header
		if (token != null) request.addHeader("Authorization", "Bearer " + token);
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
		if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
	}
}
