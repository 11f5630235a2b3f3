package si.pelmetra.diet2go.bus.event;

/**
 * Bus event concerning a meal item.
 */
public class MealItemEvent {

	/**
	 * Has no fields; its type alone carries the meal item signal.
	 */
	public MealItemEvent() {

	}
}
