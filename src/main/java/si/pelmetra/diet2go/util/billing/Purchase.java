package si.pelmetra.diet2go.util.billing;

/**
 * A purchase as the store reports it; the app only passes it on.
 */
public class Purchase {
}
