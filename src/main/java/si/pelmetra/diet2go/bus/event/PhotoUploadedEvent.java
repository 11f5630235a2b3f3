package si.pelmetra.diet2go.bus.event;

/**
 * Signals that a photo has been uploaded.
 */
public class PhotoUploadedEvent {

	/**
	 * Has no fields; its type alone signals the finished upload.
	 */
	public PhotoUploadedEvent() {
		
	}
}
