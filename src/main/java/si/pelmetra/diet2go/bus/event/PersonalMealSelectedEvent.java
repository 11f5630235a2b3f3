/*
 * Event carrying a meal entry together with the day and position integers that place it; none of
 * the three fields is validated.
 */
package si.pelmetra.diet2go.bus.event;

import si.pelmetra.diet2go.http.entity.meal.Meals;

public class PersonalMealSelectedEvent {

	public int day;
	public int position;
	public Meals.Data.Meal meal;
	
	public PersonalMealSelectedEvent(int day, int position, Meals.Data.Meal meal){
		this.day = day;
		this.position = position;
		this.meal = meal;
	}

}
