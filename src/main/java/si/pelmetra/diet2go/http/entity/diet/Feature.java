/*
 * Gson model of a featured diet entry, with an image helper and an ordering by position. Entries
 * sort by position in ascending order.
 */
package si.pelmetra.diet2go.http.entity.diet;

import android.text.TextUtils;

public class Feature implements Comparable<Feature> {
    public String promo = null;
    public String diet_id;
    public String diet_name;
    public String diet_img;
    public int position = 0;
    public int days = 0;
    public int calories = 0;

    public boolean hasImage() {
        return !TextUtils.isEmpty(this.diet_img);
    }

    /**
     * Appends a size segment to diet_img, so (200, 100) gives diet_img + "/200x100"; call hasImage
     * first to check that diet_img is set.
     */
    public String getImageUrl(int w, int h) {
        return String.format("%s/%dx%d", this.diet_img, w, h);
    }

    @Override
    public int compareTo(Feature another) {
        if (this.position < another.position)
            return -1;

        if (this.position > another.position)
            return 1;

        return 0;
    }
}
