/*
 * Connects the bottom bar of an OffersListFragment to showBasket and its back button to back using
 * debounced listeners, and removes both on unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class OffersListFragment_ViewBinding extends BaseFragment_ViewBinding {
  private OffersListFragment target;

  private View bottomBarView;

  private View backButtonView;

  @UiThread
  public OffersListFragment_ViewBinding(final OffersListFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Both ids must exist in the source layout, or findRequiredView throws and construction stops.
    view = Utils.findRequiredView(source, R.id.bottom_bar, "method 'showBasket'");
    bottomBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showBasket();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.backButton, "method 'back'");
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
    // target marks whether the binding is live, so calling unbind twice makes this check throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    bottomBarView.setOnClickListener(null);
    bottomBarView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    // Base cleanup comes last, after both views here are released.
    super.unbind();
  }
}
