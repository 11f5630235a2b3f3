/*
 * Maps a token response whose data object carries a single access_token string, exposed through
 * getAccessToken.
 */
package si.pelmetra.diet2go.http.entity.profile;

import com.google.gson.annotations.SerializedName;

import si.pelmetra.diet2go.http.entity.Envelope;

public class AccessToken extends Envelope {
	
	@SerializedName("data")
	private Data data;
	
	public Data getData() {
		return data;
	}
	
	/**
	 * Returns null when the response has no data object.
	 */
	public String getAccessToken () {
		return getData() == null ? null : getData().access_token;
	}
	
	@Override
	public String toString() {
		return String.format("Profile [data=%s, meta=%s]", data, getMeta());
	}

	class Data {
		public String access_token;
	}

}
