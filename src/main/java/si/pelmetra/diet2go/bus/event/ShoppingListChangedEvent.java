package si.pelmetra.diet2go.bus.event;

/**
 * Signal that user has added/deleted something to shopping list
 * and the UI should be updated.
 */

public class ShoppingListChangedEvent {

	/**
	 * Has no fields; subscribers must reload the list themselves.
	 */
	public ShoppingListChangedEvent(){
		
	}
}
