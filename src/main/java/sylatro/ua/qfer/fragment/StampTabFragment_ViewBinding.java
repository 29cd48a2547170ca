/*
 * Binds a StampTabFragment's bottom bar and back button with ButterKnife, sending their clicks
 * through debouncing listeners to target.showBasket() and target.back() after the base binding has
 * run. unbind may be called once; it removes both listeners before releasing the base binding.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class StampTabFragment_ViewBinding extends BaseFragment_ViewBinding {
  private StampTabFragment target;

  private View bottomBarView;
  private View backButtonView;

  @UiThread
  public StampTabFragment_ViewBinding(final StampTabFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws if source has no bottom_bar view; the quoted text names the method in that error.
    view = Utils.findRequiredView(source, R.id.bottom_bar, "method 'showBasket'");
    bottomBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showBasket();
      }
    });
    // Here backButton comes from me.qfer.R, while bottom_bar uses the imported
    // sylatro.ua.qfer.R.
    view = Utils.findRequiredView(source, me.qfer.R.id.backButton, "method 'back'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind finds target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    bottomBarView.setOnClickListener(null);
    bottomBarView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
