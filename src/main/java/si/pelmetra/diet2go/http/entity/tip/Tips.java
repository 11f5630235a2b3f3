/*
 * Maps a tips response whose data field is directly a list of Tip entries, returned as is by
 * getTips and printed by toString.
 */
package si.pelmetra.diet2go.http.entity.tip;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import si.pelmetra.diet2go.http.entity.Envelope;

public class Tips extends Envelope {

    @SerializedName("data")
    private List<Tip> data;

    public List<Tip> getTips() {
        return data;
    }

    @Override
    public String toString() {
        return String.format("Tips [data=%s, meta=%s]", data, getMeta());
    }

}
