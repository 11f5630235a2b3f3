/*
 * Gson model of one diet response; the "data" object is parsed into a DietData and returned as is
 * by getData.
 */
package si.pelmetra.diet2go.http.entity.diet;

import com.google.gson.annotations.SerializedName;

import si.pelmetra.diet2go.http.entity.Envelope;

public class Diet extends Envelope {
    @SerializedName("data")
    private DietData data;

    public DietData getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.format("Diet [data=%s, meta=%s]", data, getMeta());
    }
}
