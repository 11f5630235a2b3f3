package si.pelmetra.diet2go.screen.giveaway;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import si.pelmetra.diet2go.R;

public class GiveawayFragment$$ViewBinder<T extends GiveawayFragment> implements ButterKnife.ViewBinder<T> {
    public void bind(ButterKnife.Finder finder, T target, Object source) {
      View view;
      view = (View) finder.findRequiredView(source, R.id.progress, "field 'progress'");
      target.progress = (ProgressBar) finder.castView(view, R.id.progress, "field 'progress'");
      view = (View) finder.findRequiredView(source, R.id.web, "field 'wv'");
      target.wv = (WebView) finder.castView(view, R.id.web, "field 'wv'");
    }

    /**
     * Clears the view references so they do not outlive the view.
     */
    public void unbind(T target) {
      target.progress = null;
      target.wv = null;
    }
}
