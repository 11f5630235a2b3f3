/*
 * Binds GiveawayFragment's progress bar and WebView fields from the given source, failing through
 * findRequiredView when either id is missing, and unbind clears both fields so the fragment no
 * longer holds the views.
 */
package si.pelmetra.diet2go.screen.giveaway;

import android.view.View;

import butterknife.ButterKnife;

import si.pelmetra.diet2go.R;

public class GiveawayFragment$$ViewBinder<T extends GiveawayFragment> implements ButterKnife.ViewBinder<T> {
    public void bind(ButterKnife.Finder finder, T target, Object source) {
      View view;
      view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
      target.progress = finder.castView(view, R.id.progress, "field 'progress'");
      view = finder.findRequiredView(source, R.id.web, "field 'wv'");
      target.wv = finder.castView(view, R.id.web, "field 'wv'");
    }

    public void unbind(T target) {
      target.progress = null;
      target.wv = null;
    }
}
