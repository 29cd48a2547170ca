/*
 * Binds only the back button of an OfferTabFragment, calling back on a debounced tap and detaching
 * that listener on unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class OfferTabFragment_ViewBinding extends BaseFragment_ViewBinding {
  private OfferTabFragment target;

  private View backButtonView;

  @UiThread
  public OfferTabFragment_ViewBinding(final OfferTabFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Construction fails if the layout has no back button id.
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    // Throws on a repeated unbind, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
