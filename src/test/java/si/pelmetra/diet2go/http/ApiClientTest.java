package si.pelmetra.diet2go.http;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.junit.Test;

import java.util.function.Consumer;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.http.entity.diet.Categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** ApiClient, as the app builds it, against the API stand-in. */
public class ApiClientTest extends AppTest {

	private static class Reply<T> extends AjaxCallback<T> {
		T obj;
		AjaxStatus status;

		@Override
		public void callback(String url, T obj, AjaxStatus status) {
			this.obj = obj;
			this.status = status;
		}
	}

	/** Makes one call through a new ApiClient, as the screens do, and waits for its reply. */
	private static <T> Reply<T> call(Consumer<Reply<T>> request) throws Exception {
		Reply<T> r = new Reply<>();
		request.accept(r);
		waitFor("a reply", () -> r.status != null);
		return r;
	}

	@Test
	public void secondCategoriesReadComesFromTheCache() throws Exception {
		Reply<Categories> cats = call(r -> new ApiClient(app()).getDietCategories(r));
		assertFalse(cats.obj.hasError());

		// A second read within the cache time does not go to the server again.
		Reply<Categories> again = call(r -> new ApiClient(app()).getDietCategories(r));
		assertNotEquals(AjaxStatus.NETWORK, again.status.getSource());
		assertEquals(cats.obj.data.categories.size(), again.obj.data.categories.size());
	}
}
