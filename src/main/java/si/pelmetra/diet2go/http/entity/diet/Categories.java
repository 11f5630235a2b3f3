/*
 * Gson model of a category listing: under "data" it holds a list of features and a list of
 * categories, both null when missing.
 */
package si.pelmetra.diet2go.http.entity.diet;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import si.pelmetra.diet2go.http.entity.Envelope;

public class Categories extends Envelope {
    @SerializedName("data")
    public Data data;

    public class Data {
        @SerializedName("features")
        public ArrayList<Feature> features = null;

        @SerializedName("categories")
        public List<Category> categories = null;
    }
}
