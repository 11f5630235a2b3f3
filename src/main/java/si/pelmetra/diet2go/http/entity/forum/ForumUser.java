/*
 * Parcelable model of a forum user: id, nickname, avatar and premium flag. The avatar drives
 * hasImage and a cropped image URL. The only constructor reads from a Parcel.
 */
package si.pelmetra.diet2go.http.entity.forum;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ForumUser implements Parcelable {
    public String id = "foobar", nickname, avatar;
    public boolean is_premium = false;

    private ForumUser(Parcel in) {
        readFromParcel(in);
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(this.avatar);
    }

    public String getImageUrl(int w, int h) {
        // Builds a cropped image path, so (64, 64) gives avatar + "/64/64/crop". It returns null
        // when the avatar is empty or null.
        return this.hasImage() ? String.format("%s/%d/%d/crop", this.avatar, w, h) : null;
    }

    /* Parcelable stuff */
    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.nickname = in.readString();
        this.avatar = in.readString();
        // The premium flag is stored as one byte; only 1 reads as true.
        this.is_premium = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match readFromParcel: id, nickname, avatar, then the flag byte.
        out.writeString(this.id);
        out.writeString(this.nickname);
        out.writeString(this.avatar);
        out.writeByte((byte) (this.is_premium ? 1 : 0));
    }

    public static final Parcelable.Creator<ForumUser> CREATOR
            = new Parcelable.Creator<ForumUser>() {
        public ForumUser createFromParcel(Parcel in) {
            return new ForumUser(in);
        }

        public ForumUser[] newArray(int size) {
            return new ForumUser[size];
        }
    };
    /* End Parcelable stuff */
}
