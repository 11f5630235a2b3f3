/*
 * Maps one page of a messages response, holding the Message list and a has_more flag inside data,
 * plus the inherited envelope fields.
 */
package si.pelmetra.diet2go.http.entity.msg;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import si.pelmetra.diet2go.http.entity.Envelope;

public class Messages extends Envelope {

    @SerializedName("data")
    public Data data;

    public class Data {
        @SerializedName("has_more")
        public boolean has_more = false;
        @SerializedName("messages")
        public List<Message> messages = null;
    }
}
