/*
 * Gson model of a diet list response; getDiets returns the parsed "data" list as is.
 */
package si.pelmetra.diet2go.http.entity.diet;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import si.pelmetra.diet2go.http.entity.Envelope;

public class Diets extends Envelope {
    @SerializedName("data")
    private List<DietData> data;

    public List<DietData> getDiets() {
        return data;
    }

    @Override
    public String toString() {
        return String.format("Diets [data=%s, meta=%s]", data, getMeta());
    }
}
