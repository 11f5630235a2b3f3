/*
 * Model of one meal slot in a diet: day, position within the day, calories and text content.
 * position and day start at -1 and content at null, so a new meal is incomplete until all three
 * are set. Meals sort by day and then by position. The Parcel carries day, position, calories and
 * content, in that order.
 */
package si.pelmetra.diet2go.http.entity.diet;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import si.pelmetra.diet2go.R;

public class MealData implements Comparable<MealData>, Parcelable {
    public int position = -1, day = -1, calories = 0;
    public String content;

    public MealData() {
        // Default constructor
    }

    private MealData(Parcel in) {
        readFromParcel(in);
    }

    public boolean isComplete() {
        // Complete needs non-null content and a day and position of at least 0; the -1 defaults
        // mark them as unset.
        return this.content != null && this.position > -1 && this.day > -1;
    }

    @Override
    public int compareTo(MealData another) {
        // Orders by day first and then by position. For example, (day 2, pos 1) comes before (day
        // 2, pos 3), and (day 1, pos 5) comes before both. It returns 0 only when day and position
        // are both equal.
        int ret = -1;

        if (this.day < another.day)
            ret = -1;
        else if (this.day > another.day)
            ret = 1;
        else {
            if (this.position < another.position)
                ret = -1;
            else
                ret = this.position > another.position ? 1 : 0;
        }

        return ret;
    }

    /**
     * Maps positions 1 to 5 to localized meal names from breakfast through dinner; any other
     * position, including the unset -1, gives "N/A".
     */
    public String getName(Context context) {
        String name = "N/A";

        if (this.position == 1)
            name = context.getString(R.string.meal_breakfast);
        else if (this.position == 2)
            name = context.getString(R.string.meal_morning_snack);
        else if (this.position == 3)
            name = context.getString(R.string.meal_lunch);
        else if (this.position == 4)
            name = context.getString(R.string.meal_afternoon_snack);
        else if (this.position == 5)
            name = context.getString(R.string.meal_dinner);

        return name;
    }

    /* Parcelable stuff */
    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        // Reads in the same order that writeToParcel writes.
        this.day = in.readInt();
        this.position = in.readInt();
        this.calories = in.readInt();
        this.content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.day);
        out.writeInt(this.position);
        out.writeInt(this.calories);
        out.writeString(this.content);
    }

    public static final Parcelable.Creator<MealData> CREATOR
            = new Parcelable.Creator<MealData>() {
        public MealData createFromParcel(Parcel in) {
            return new MealData(in);
        }

        public MealData[] newArray(int size) {
            return new MealData[size];
        }
    };
    /* End Parcelable stuff */
}
