/*
 * Binds the single button_container view of EarnMoneyTutorialFragment so that a click calls
 * next(). unbind() removes that listener once and then releases the base binding.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class EarnMoneyTutorialFragment_ViewBinding extends BaseFragment_ViewBinding {
  private EarnMoneyTutorialFragment target;

  private View view2131951984;

  @UiThread
  public EarnMoneyTutorialFragment_ViewBinding(final EarnMoneyTutorialFragment target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws if button_container is missing. Repeated taps that come too quickly are dropped by
    // the debouncing listener before they reach next().
    view = Utils.findRequiredView(source, R.id.button_container, "method 'next'");
    view2131951984 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.next();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131951984.setOnClickListener(null);
    view2131951984 = null;

    super.unbind();
  }
}
