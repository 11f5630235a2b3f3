/*
 * Gson model of a forum thread list, found under "response" and then "threads". getForumThreads
 * returns that list as is, so the response object must be present.
 */
package si.pelmetra.diet2go.http.entity.forum;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import si.pelmetra.diet2go.http.entity.Envelope;

public class ForumThreads extends Envelope {
    @SerializedName("response")
    private ForumThreads.Response response;

    public List<ForumThread> getForumThreads() {
        return response.data;
    }

    @Override
    public String toString() {
        return String.format("ForumThreads [data=%s, meta=%s]", response.data, getMeta());
    }

    class Response {
        @SerializedName("threads")
        private List<ForumThread> data;
    }
}
