/*
 * Pairs a caption with a hint; toString returns only the caption, so string conversion shows it
 * alone.
 */
package si.pelmetra.diet2go.http.entity.profile;

public class ActivityType {
	public String caption;
	public String hint;
	
	public ActivityType(String caption, String hint) {
		super();
		this.caption = caption;
		this.hint = hint;
	}
	
	@Override
	public String toString() {
		return this.caption;
	}
	
}
