package si.pelmetra.diet2go.bus;

import com.squareup.otto.Bus;

/**
 * The one process-wide event bus. Events are posted and handled on the main thread.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}
}
