/*
 * Gson model of a forum comment list, found under "response" and then "comments", plus the
 * Parcelable comment type. getForumComments and toString read through response, so that object
 * must have been present in the JSON. A comment holds its author as a ForumUser and can check
 * whether that author matches a given user id. In the Parcel form, id, content, user and is_mine
 * are written and read in the same order.
 */
package si.pelmetra.diet2go.http.entity.forum;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import si.pelmetra.diet2go.http.entity.Envelope;

public class ForumComments extends Envelope {
    @SerializedName("response")
    private Response response;

    public List<ForumComment> getForumComments() {
        return response.data;
    }

    @Override
    public String toString() {
        return String.format("ForumComments [data=%s, meta=%s]", response.data, getMeta());
    }

    /**
     * Nested JSON wrapper that holds the "comments" array.
     */
    private class Response {
        @SerializedName("comments")
        private List<ForumComment> data;
    }

    public static class ForumComment implements Parcelable {
        public String id;
        public String content;
        public ForumUser user;
        public boolean is_mine = false;
        public boolean is_unread = false;
        public long created_at = 0, created_ago = 0;

        public ForumComment() {
            // Default constructor
        }

        private ForumComment(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public String toString() {
            return this.content;
        }

        /**
         * Compares the author's id with user_id; an empty or null author id gives false. The user
         * field must be non-null.
         */
        public boolean isMine(String user_id) {
            return !TextUtils.isEmpty(this.user.id) && this.user.id.equals(user_id);
        }

        /* Parcelable stuff */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.id);
            out.writeString(this.content);
            // The author is nested as a Parcelable and is read back using the ForumUser class
            // loader.
            out.writeParcelable(this.user, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            // The boolean is stored as one byte, 1 for true and 0 for false; readFromParcel treats
            // only 1 as true.
            out.writeByte((byte) (is_mine ? 1 : 0));
        }

        private void readFromParcel(Parcel in) {
            this.id = in.readString();
            this.content = in.readString();
            this.user = in.readParcelable(ForumUser.class.getClassLoader());
            this.is_mine = in.readByte() == 1;
        }

        public static final Parcelable.Creator<ForumComment> CREATOR
                = new Parcelable.Creator<ForumComment>() {
            @Override
            public ForumComment createFromParcel(Parcel in) {
                return new ForumComment(in);
            }

            @Override
            public ForumComment[] newArray(int size) {
                return new ForumComment[size];
            }
        };
        /* End Parcelable stuff */
    }
}
