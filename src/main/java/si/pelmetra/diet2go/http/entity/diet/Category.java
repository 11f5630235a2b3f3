/*
 * Diet category entity whose public fields are named like the API's keys, parcelable for passing
 * through intents and bundles, and ordered by its position field.
 */
package si.pelmetra.diet2go.http.entity.diet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Diet category; sorted ascending by position.
 */
public class Category implements Comparable<Category>, Parcelable {
    public String id;
    public String name;
    public String short_description;
    public String image;
    public int diet_count = 0;
    public int position = 0;

    public Category() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other mixes up values.
     */
    private Category(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.short_description = in.readString();
        this.image = in.readString();
        this.diet_count = in.readInt();
        this.position = in.readInt();
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(this.image);
    }

    /**
     * Appends the size to the image path, e.g. image "a", w 100, h 200 gives "a/100x200"; with no
     * image the result starts with "null", so callers check hasImage first.
     */
    public String getImageUrl(int w, int h) {
        return String.format("%s/%dx%d", this.image, w, h);
    }

    @Override
    public int compareTo(Category another) {
        // Compares instead of subtracting; equal positions give 0, so a stable sort keeps their
        // existing order.
        return this.position < another.position ? -1 : (this.position > another.position ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.name);
        out.writeString(this.short_description);
        out.writeString(this.image);
        out.writeInt(this.diet_count);
        out.writeInt(this.position);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
