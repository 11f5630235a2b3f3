/*
 * Response envelope with no payload of its own; toString shows only the meta.
 */
package si.pelmetra.diet2go.http.entity;

public class Empty extends Envelope {
    @Override
    public String toString() {
        return String.format("Empty response [meta=%s]", getMeta());
    }
}
