/*
 * Gson model of a price response; the data object carries a single price that stays 0 when absent.
 */
package si.pelmetra.diet2go.http.entity;

import com.google.gson.annotations.SerializedName;

public class ProductPrice extends Envelope {
    @SerializedName("data")
    public Data data;

    public class Data {
        @SerializedName("price")
        public double price = 0;
    }
}
