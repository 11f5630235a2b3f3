/*
 * Parcelable holder for an image path and whether the user may edit it. isRemoteResource tells a
 * remote path from a local one, and getUrl builds a sized, resized URL from the path. The Parcel
 * form writes the path first and then the edit flag inside a one-element boolean array.
 * readFromParcel must read them back in that same order.
 */
package si.pelmetra.diet2go.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {
    public String path;
    public boolean can_edit;

    public Photo(String path, boolean can_edit) {
        this.path = path;
        this.can_edit = can_edit;
    }

    /**
     * True when path begins with "http", so both http and https paths count; a null path returns
     * false rather than throwing.
     */
    public boolean isRemoteResource() {
        return path != null && this.path.indexOf("http") == 0;
    }

    /**
     * Appends a size segment to the path, so getUrl(300, 200) gives path + "/300x200?mode=resize".
     */
    public String getUrl(int w, int h) {
        return String.format("%s/%dx%d?mode=resize", this.path, w, h);
    }

    public String getPath() {
        return this.path;
    }

    /* Parcelable stuff */
    private Photo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Mirrors writeToParcel: first the string, then a boolean array whose length must match the
     * one written, which is 1.
     */
    private void readFromParcel(Parcel in) {
        this.path = in.readString();
        boolean bols[] = new boolean[1];
        in.readBooleanArray(bols);
        this.can_edit = bols[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.path);
        out.writeBooleanArray(new boolean[]{
                this.can_edit
        });
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
    /* End Parcelable stuff */
}
