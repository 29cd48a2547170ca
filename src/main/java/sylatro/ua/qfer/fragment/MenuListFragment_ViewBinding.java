/*
 * Hooks the bottom bar of a MenuListFragment to showBasket and its back button to back through
 * debounced click listeners, and undoes both in unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class MenuListFragment_ViewBinding extends BaseFragment_ViewBinding {
  private MenuListFragment target;

  private View bottomBarView;

  private View backButtonView;

  @UiThread
  public MenuListFragment_ViewBinding(final MenuListFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws at construction if the inflated layout lacks the bottom bar id.
    view = Utils.findRequiredView(source, R.id.bottom_bar, "method 'showBasket'");
    bottomBarView = view;
    // A tap that the debouncer drops while another click is still pending does not call
    // showBasket.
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
    // A second unbind throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    bottomBarView.setOnClickListener(null);
    bottomBarView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
