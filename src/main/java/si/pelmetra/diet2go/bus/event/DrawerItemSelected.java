/*
 * Event carrying the integer id of a selected drawer item, fixed at construction.
 */
package si.pelmetra.diet2go.bus.event;

public class DrawerItemSelected {
	public final int id;

	public DrawerItemSelected(int id) {
		this.id = id;
	}
}
