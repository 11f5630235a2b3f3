/*
 * Maps a meals response into meals made of ingredient entries. A meal's text joins each
 * ingredient's one-serving description with commas, and its calories are the plain sum of
 * ingredient calories. Each ingredient builds "quantity unit content", scales the quantity by a
 * serving count, adds an s to unitless content, and swaps common decimals for fractions.
 */
package si.pelmetra.diet2go.http.entity.meal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import si.pelmetra.diet2go.http.entity.Envelope;

public class Meals extends Envelope {

    @SerializedName("data")
    public Data data;

    public class Data {
        @SerializedName("meals")
        public ArrayList<Meal> meals;

        public class Meal {
            @SerializedName("ingredients")
            public ArrayList<MealIngredient> ingredients = new ArrayList<MealIngredient>();

            /**
             * Appends ", " after each ingredient and cuts the last two characters, so "2 eggs" and
             * "1/2 cup milk" give "2 eggs, 1/2 cup milk"; no ingredients give an empty string.
             */
            public String getContent() {
                String out = "";
                for (MealIngredient i : this.ingredients) {
                    out += i.getContent(1) + ", ";
                }
                // strip the trailing separator
                return out.isEmpty() ? out : out.substring(0, out.length() - 2);
            }

            public int getCalories() {
                int val = 0;
                for (MealIngredient i : this.ingredients)
                    val += i.calories;
                return val;
            }

            public class MealIngredient {
                @SerializedName("calories")
                public int calories = 0;
                @SerializedName("quantity")
                public float quantity = -1;
                @SerializedName("unit")
                public String unit = null;
                @SerializedName("content")
                public String content = null;
                @SerializedName("should_round")
                public boolean should_round = false;

                public String getContent(int serving) {
                    String out = "";

                    // Quantities of zero or below, such as the -1 default, print no number, and
                    // trim later drops the leading space.
                    if (quantity > 0) {
                        // A whole quantity prints as an int, so with serving 3 a quantity of 2
                        // gives "6", while 0.5 gives "1.5".
                        if ((int) quantity == quantity)
                            out += Integer.toString((int) quantity * serving);
                        else
                            out += Float.toString(quantity * serving);
                    }
                    if (!TextUtils.isEmpty(unit)) out += " " + unit;
                    // The s is added only when the unscaled quantity exceeds 1 and there is no
                    // unit: 2 of "egg" gives "2 eggs", but 2 cup "milk" stays "2 cup milk".
                    if (!TextUtils.isEmpty(content)) out += " " + ((!(quantity <= 1) && TextUtils.isEmpty(unit)) ? content + "s" : content);

                    // Each pattern matches a whole number only, so "10.5" or "0.33" stay as they are.
                    return out
                            .replaceAll("\\b0\\.3\\b", "1/3")
                            .replaceAll("\\b0\\.25\\b", "1/4")
                            .replaceAll("\\b0\\.5\\b", "1/2")
                            .replaceAll("\\b0\\.75\\b", "3/4")
                            .replaceAll("\\b1\\.25\\b", "1 1/4")
                            .replaceAll("\\b1\\.5\\b", "1 1/2")
                            .replaceAll("\\b1\\.75\\b", "1 3/4")
                            .replaceAll("\\b2\\.25\\b", "2 1/4")
                            .replaceAll("\\b2\\.5\\b", "2 1/2")
                            .replaceAll("\\b2\\.75\\b", "2 3/4")
                            .trim();
                }
            }
        }
    }
}
