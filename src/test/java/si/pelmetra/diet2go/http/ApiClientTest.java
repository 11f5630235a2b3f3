package si.pelmetra.diet2go.http;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.junit.Test;

import java.util.function.Consumer;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.http.entity.diet.Categories;
import si.pelmetra.diet2go.http.entity.diet.Category;
import si.pelmetra.diet2go.http.entity.diet.Diet;
import si.pelmetra.diet2go.http.entity.diet.Diets;
import si.pelmetra.diet2go.http.entity.forum.ForumThread;
import si.pelmetra.diet2go.http.entity.forum.ForumThreads;
import si.pelmetra.diet2go.http.entity.profile.AccessToken;
import si.pelmetra.diet2go.http.entity.profile.Profile;
import si.pelmetra.diet2go.http.entity.tip.Tips;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

	private static ApiClient client() {
		return new ApiClient(app());
	}

	@Test
	public void contentComesBackFilledAndCategoriesAreCached() throws Exception {
		Reply<Categories> cats = call(r -> client().getDietCategories(r));
		assertFalse(cats.obj.hasError());
		Category first = cats.obj.data.categories.get(0);
		assertNotNull(first.name);
		assertTrue(first.getImageUrl(10, 20).startsWith(server.url()));
		assertFalse(cats.obj.data.features.isEmpty());

		Reply<Diets> diets = call(r -> client().getDietsForCategory(first.id, r));
		String dietId = diets.obj.getDiets().get(0).id;
		Reply<Diet> diet = call(r -> client().getDietById(dietId, r));
		assertEquals(dietId, diet.obj.getData().id);
		assertTrue(diet.obj.getData().day_count > 0);
		assertFalse(diet.obj.getData().meals.isEmpty());

		Reply<Tips> tips = call(r -> client().getTips(r));
		assertFalse(tips.obj.getTips().get(0).content.isEmpty());

		// A second read within the cache time does not go to the server again.
		Reply<Categories> again = call(r -> client().getDietCategories(r));
		assertNotEquals(AjaxStatus.NETWORK, again.status.getSource());
		assertEquals(cats.obj.data.categories.size(), again.obj.data.categories.size());
	}

	@Test
	public void accountsAnswerWithTokensOrErrorTypes() throws Exception {
		Reply<AccessToken> reg = call(r -> client().register("new@example.test", "pw123456", "Newbie", r));
		assertFalse(reg.obj.hasError());
		String token = reg.obj.getAccessToken();

		Reply<AccessToken> taken = call(r -> client().register("new@example.test", "other", "Other", r));
		assertEquals("TAKEN_EMAIL", taken.obj.getMeta().getErrorType());
		Reply<AccessToken> wrong = call(r -> client().login("new@example.test", "bad", r));
		assertEquals("INVALID_PASSWORD", wrong.obj.getMeta().getErrorType());
		Reply<AccessToken> unknown = call(r -> client().login("nobody@example.test", "bad", r));
		assertEquals("INVALID_ACCOUNT", unknown.obj.getMeta().getErrorType());

		Reply<Profile> me = call(r -> client().getProfile(token, r));
		assertEquals("Newbie", me.obj.getData().nickname);
		assertEquals("new@example.test", me.obj.getData().email);

		Reply<Profile> refused = call(r -> client().getProfile("not-a-token", r));
		assertTrue(refused.obj.hasError());
		assertEquals(401, refused.obj.getMeta().getCode());
	}

	@Test
	public void forumPostAndDeleteCarryTheStoredToken() throws Exception {
		Reply<AccessToken> login = call(r -> client().login("ann@example.test", "secret1", r));
		LocalStorage.getInstance(app()).setAccessToken(login.obj.getAccessToken());

		Reply<Empty> posted = call(r -> client().newForumThread("1", "Soup ideas", "Any?", false, r));
		assertFalse(posted.obj.hasError());
		Reply<ForumThreads> threads = call(r -> client().getForumThreads("1", 0, r));
		ForumThread mine = threads.obj.getForumThreads().get(0);
		assertEquals("Soup ideas", mine.title);
		assertTrue(mine.is_mine);

		Reply<Empty> deleted = call(r -> client().deleteForumThread(mine.id, r));
		assertFalse(deleted.obj.hasError());
		Reply<ForumThreads> after = call(r -> client().getForumThreads("1", 0, r));
		for (ForumThread t : after.obj.getForumThreads()) {
			assertNotEquals(mine.id, t.id);
		}
	}
}
