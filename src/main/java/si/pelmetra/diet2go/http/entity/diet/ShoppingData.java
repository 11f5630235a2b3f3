/*
 * Gson model of one shopping list line, ordered by position in ascending order.
 */
package si.pelmetra.diet2go.http.entity.diet;

public class ShoppingData implements Comparable<ShoppingData> {
    public int position;
    public String content;

    @Override
    public int compareTo(ShoppingData another) {
        if (this.position < another.position)
            return -1;

        if (this.position > another.position)
            return 1;

        return 0;
    }
}
