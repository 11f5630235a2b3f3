/*
 * Event pairing a meal key string with a time value held as a long.
 */
package si.pelmetra.diet2go.bus.event;

public class MealTimeSetEvent {
	public String mealKey;
	public long time;
	
	public MealTimeSetEvent(String mealKey, long time) {
		this.mealKey = mealKey;
		this.time = time;
	}
}
