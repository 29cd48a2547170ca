/*
 * Binds the bottom bar and back button of a MenuCategoryFragment, so that tapping the bar calls
 * showBasket and tapping back calls back, and clears both on unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class MenuCategoryFragment_ViewBinding extends BaseFragment_ViewBinding {
  private MenuCategoryFragment target;

  private View bottomBarView;

  private View backButtonView;

  @UiThread
  public MenuCategoryFragment_ViewBinding(final MenuCategoryFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // The whole bottom bar is the click target, so a tap anywhere on it opens the basket.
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
    // Guards against a double unbind, which would otherwise reach the nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // The listener is removed before the field is nulled, because the field is the only handle to
    // the view.
    bottomBarView.setOnClickListener(null);
    bottomBarView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
