/*
 * Gson model of a forum group list, found under "response" and then "groups". Groups compare by
 * position in ascending order, so a sorted list follows the server's position values.
 * getForumGroups and toString both read through response, which must have been present in the
 * JSON.
 */
package si.pelmetra.diet2go.http.entity.forum;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import si.pelmetra.diet2go.http.entity.Envelope;

public class ForumGroups extends Envelope {
    @SerializedName("response")
    private ForumGroups.Response response;

    public List<ForumGroup> getForumGroups() {
        return response.data;
    }

    @Override
    public String toString() {
        return String.format("ForumGroup [data=%s, meta=%s]", response.data, getMeta());
    }

    private class Response {
        @SerializedName("groups")
        private List<ForumGroup> data;
    }

    public class ForumGroup implements Comparable<ForumGroup> {
        public String id;
        public String title;
        public String description;
        public int position = 0;

        /**
         * Returns -1, 1 or 0 by position alone; groups with equal positions compare as 0.
         */
        @Override
        public int compareTo(ForumGroup another) {
            if (this.position < another.position)
                return -1;

            if (this.position > another.position)
                return 1;

            return 0;
        }
    }
}
