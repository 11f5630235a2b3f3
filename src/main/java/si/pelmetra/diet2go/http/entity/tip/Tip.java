/*
 * Parcelable holder of one tip's text, written and read as a single string.
 */
package si.pelmetra.diet2go.http.entity.tip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One diet tip, {"content": "..."}.
 */
public class Tip implements Parcelable {
    public String content;

    public Tip() {
    }

    /**
     * Reads the one string writeToParcel writes; a null content comes back as null.
     */
    private Tip(Parcel in) {
        this.content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.content);
    }

    public static final Parcelable.Creator<Tip> CREATOR = new Parcelable.Creator<Tip>() {
        public Tip createFromParcel(Parcel in) {
            return new Tip(in);
        }

        public Tip[] newArray(int size) {
            return new Tip[size];
        }
    };
}
