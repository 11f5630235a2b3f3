/*
 * Model of a diet plan, parsed by Gson and also built locally as a personal plan. The plan grows a
 * day at a time through addEmptyDay, and its completeness and daily calories are derived from the
 * meals that have content, a day and a position. getMeals caches the complete meals on its first
 * call. Only the four text fields travel through the Parcel, so meals, counters and flags come
 * back with their field defaults.
 */
package si.pelmetra.diet2go.http.entity.diet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DietData implements Comparable<DietData>, Parcelable {
    public String id;
    public String name;
    public String description;
    public String head_image;
    /**
     * Pipe-separated list of meal positions; getMealsPerDayCount splits it on "|".
     */
    public String meal_positions = "";
    public boolean is_premium = true;
    public boolean is_repeatable = false;
    public int follow_count = 0;
    public int position;
    public int day_count = 0;
    public int calories = 0;
    /**
     * Cache of the complete meals, filled by the first call to getMeals.
     */
    private ArrayList<MealData> _mls = null;

    @SerializedName("meals")
    public List<MealData> meals = new ArrayList<>();

    @SerializedName("shoppings")
    public List<ShoppingData> shoppings = new ArrayList<>();

    public DietData() {
        // Default constructor
    }

    private DietData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Create new personal diet plan
     *
     * @return new DietData
     */
    public static DietData newPersonalDiet() {
        // A fresh local plan: id null, a fixed English name, no days and no meals.
        DietData d = new DietData();
        d.id = null;
        d.name = "My personal diet plan";
        return d;
    }

    /**
     * Adds five empty meals for the next day, with positions 1 to 5 and null content, so none of
     * them is complete yet. day_count is raised only after the loop, because each meal takes
     * day_count + 1. For example, with day_count 2 the meals get day 3 and day_count becomes 3.
     */
    public void addEmptyDay() {
        for (int i = 0; i < 5; i++) {
            MealData m = new MealData();
            m.content = null;
            m.day = this.day_count + 1;
            m.position = i + 1;

            this.meals.add(m);
        }

        this.day_count++;
    }

    /**
     * A plan needs at least three days, and a total of day_count * 3 complete meals in positions
     * 1, 3 and 5. For example, 3 days that each have complete meals at 1, 3 and 5 give val 9 >= 9,
     * which is true. Meals at positions 2 and 4 never count.
     */
    public boolean isComplete() {
        boolean is_complete = false;

        if (this.day_count >= 3) {
            HashMap<Integer, Integer> day_meals = new HashMap<>();

            int i;
            for (i = 0; i < this.day_count; i++)
                day_meals.put(i + 1, 0);

            for (MealData md : this.meals) {
                // Each complete meal at position 1, 3 or 5 adds one to the tally of its day; the
                // map was seeded with 0 for days 1 to day_count.
                if (md.isComplete() && (md.position == 1 || md.position == 3 || md.position == 5))
                    day_meals.put(md.day, day_meals.get(md.day) + 1);
            }

            int val = 0;
            for (i = 0; i < day_meals.size(); i++) {
                val += day_meals.get(i + 1);
            }

            if (val >= this.day_count * 3)
                is_complete = true;
        }

        return is_complete;
    }

    /**
     * Sums the calories of the complete meals over days 1 to day_count, then takes the integer
     * average per day. For example, 1800 + 2000 + 2100 over 3 days gives 5900 / 3 = 1966.
     */
    public int getCaloriesPerDay() {
        HashMap<Integer, Integer> cals_day = new HashMap<>();

        int i;
        for (i = 0; i < this.day_count; i++)
            cals_day.put(i + 1, 0);

        for (MealData md : this.meals) {
            if (md.isComplete())
                cals_day.put(md.day, cals_day.get(md.day) + md.calories);
        }

        int val = 0;
        for (i = 0; i < cals_day.size(); i++) {
            val += cals_day.get(i + 1);
        }

        // A total of zero or less returns 0 without dividing.
        return (val > 0 ? val / this.day_count : 0);
    }

    /* Parcelable stuff */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only these four strings are written, and readFromParcel reads them back in the same
        // order.
        out.writeString(this.id);
        out.writeString(this.name);
        out.writeString(this.description);
        out.writeString(this.head_image);
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.head_image = in.readString();
    }

    public static final Parcelable.Creator<DietData> CREATOR
            = new Parcelable.Creator<DietData>() {
        public DietData createFromParcel(Parcel in) {
            return new DietData(in);
        }

        public DietData[] newArray(int size) {
            return new DietData[size];
        }
    };

    /* End Parcelable stuff */

    /**
     * @return list of meal entities
     */
    public List<MealData> getMeals() {
        // complete array

        if (_mls == null) {
            // Keeps only the meals for which isComplete is true. Later calls return this same list
            // without looking at meals again.
            this._mls = new ArrayList<>();
            for (MealData md : this.meals) {
                if (md.isComplete())
                    this._mls.add(md);
            }

            return this._mls;
        }

        return this._mls;
    }

    public List<ShoppingData> getShoppings() {
        return this.shoppings;
    }

    public int getMealsPerDayCount() {
        // The pipe is escaped because split takes a regex. For example, "1|3|5" gives 3. Trailing
        // empty parts are dropped, and an empty string still yields 1.
        return this.meal_positions.split("\\|").length;
    }

    @Override
    public int compareTo(DietData another) {
        // Sorts plans by position in ascending order; equal positions compare as 0.
        if (this.position < another.position)
            return -1;

        if (this.position > another.position)
            return 1;

        return 0;
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(this.head_image);
    }

    public String getImageUrl(int w, int h) {
        return String.format("%s/%dx%d", this.head_image, w, h);
    }
}
