package si.pelmetra.diet2go.dialogs;

/**
 * Interface to notify the activity about user's selection.
 */

public interface DialogClickListener<T> {
	/**
	 * which is the selected index or button; tag is caller-supplied context passed back unchanged.
	 */
	public void onClick(int which, T tag);
}
