/*
 * Wraps a single ProfileData read from the response's data field; toString prints that data with
 * the inherited meta.
 */
package si.pelmetra.diet2go.http.entity.profile;

import com.google.gson.annotations.SerializedName;

import si.pelmetra.diet2go.http.entity.Envelope;

public class Profile extends Envelope {

	@SerializedName("data")
	private ProfileData data;

	public ProfileData getData() {
		return data;
	}

	@Override
	public String toString() {
		return String.format("Profile [data=%s, meta=%s]", data, getMeta());
	}

}
