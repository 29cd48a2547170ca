/*
 * Connects a SpendQferMoneyFragment to its inflated layout with ButterKnife: the constructor lets
 * the base binding run first, then finds the back button in source and routes its clicks to
 * target.back(). unbind detaches that listener and then defers to the base class, and may run only
 * once.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class SpendQferMoneyFragment_ViewBinding extends BaseFragment_ViewBinding {
  private SpendQferMoneyFragment target;

  private View backButtonView;

  @UiThread
  public SpendQferMoneyFragment_ViewBinding(final SpendQferMoneyFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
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
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
