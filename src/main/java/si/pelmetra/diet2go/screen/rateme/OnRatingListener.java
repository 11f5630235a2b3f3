/*
 * Callback that reports how a rating prompt ended, with the rating given; being Parcelable lets it
 * travel inside a Bundle.
 */
package si.pelmetra.diet2go.screen.rateme;

import android.os.Parcelable;

public interface OnRatingListener extends Parcelable {
	public enum RatingAction {
		HIGH_RATING_WENT_TO_GOOGLE_PLAY,
		LOW_RATING_GAVE_FEEDBACK,
		LOW_RATING_REFUSED_TO_GIVE_FEEDBACK,
		LOW_RATING,
		DISMISSED_WITH_CROSS,
		SHARED_APP
	}
	public void onRating(RatingAction action, float rating);
	
}
