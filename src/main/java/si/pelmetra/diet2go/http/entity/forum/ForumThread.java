/*
 * Parcelable model of a forum thread with its author, its counters and its state flags. Local
 * actions such as toggling the favorite flag, marking the thread read or changing the comment
 * count change only this object. Changes to the count also refresh modified_at. In the Parcel form
 * the strings come first, then the three timestamps, then four flags in one boolean array, then
 * the count and the author. readFromParcel must follow exactly that order.
 */
package si.pelmetra.diet2go.http.entity.forum;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ForumThread implements Parcelable {
    public String id, title, content;
    public ForumUser user;
    public int comments_count = 0;
    public boolean is_full = false, is_readonly = false, is_favorite = false, is_mine = false, is_unread = false;
    public long created_at = 0, modified_at = 0, visited_at = 0;

    public ForumThread() {
        // Default constructor
    }

    private ForumThread(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Flips the flag in memory only; nothing else is updated.
     */
    public void toggleFavorite() {
        this.is_favorite = !this.is_favorite;
    }

    public boolean isFull() {
        return this.is_full;
    }

    public void markAsRead() {
        this.is_unread = false;
    }

    /**
     * Any change to the comment count also stamps modified_at with the current time, in seconds
     * like the server's.
     */
    public void decreaseCommentsCount(int i) {
        // The count is lowered by i as given, so decreaseCommentsCount(2) on 5 leaves 3.
        this.comments_count -= i;

        this.updateModifiedAt();
    }

    public void increaseCommentsCount(int i) {
        this.comments_count += i;

        this.updateModifiedAt();
    }

    private void updateModifiedAt() {
        // Milliseconds divided by 1000 give whole seconds.
        this.modified_at = System.currentTimeMillis() / 1000;
    }

    @Override
    public String toString() {
        return this.title;
    }

    /**
     * Compares the author's id with user_id; an empty or null author id gives false. The user
     * field must be non-null.
     */
    public boolean isMine(String user_id) {
        return !TextUtils.isEmpty(this.user.id) && this.user.id.equals(user_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.content = in.readString();
        this.created_at = in.readLong();
        this.modified_at = in.readLong();
        this.visited_at = in.readLong();

        // The array holds four flags at fixed indexes: 0 is is_mine, 1 is is_favorite, 2 is
        // is_readonly and 3 is is_full. It must have the length of the array written.
        boolean[] bols = new boolean[4];
        in.readBooleanArray(bols);

        this.is_mine = bols[0];
        this.is_favorite = bols[1];
        this.is_readonly = bols[2];
        this.is_full = bols[3];

        this.comments_count = in.readInt();

        this.user = in.readParcelable(ForumUser.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.title);
        out.writeString(this.content);
        out.writeLong(this.created_at);
        out.writeLong(this.modified_at);
        out.writeLong(this.visited_at);

        // The flag order here must match the indexes read in readFromParcel.
        out.writeBooleanArray(new boolean[]{
                this.is_mine,
                this.is_favorite,
                this.is_readonly,
                this.is_full
        });

        out.writeInt(this.comments_count);
        // The author is written last, so readFromParcel also reads it last.
        out.writeParcelable(this.user, flags);
    }

    public static final Parcelable.Creator<ForumThread> CREATOR
            = new Parcelable.Creator<ForumThread>() {
        public ForumThread createFromParcel(Parcel in) {
            return new ForumThread(in);
        }

        public ForumThread[] newArray(int size) {
            return new ForumThread[size];
        }
    };
}
