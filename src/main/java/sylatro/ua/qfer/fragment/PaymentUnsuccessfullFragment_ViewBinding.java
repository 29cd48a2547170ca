/*
 * Binds the tryAgain and close views of PaymentUnsuccessfullFragment's layout to the fragment's
 * tryAgain and close methods via ButterKnife debouncing click listeners; unbind removes both
 * listeners and references.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class PaymentUnsuccessfullFragment_ViewBinding extends BaseFragment_ViewBinding {
  private PaymentUnsuccessfullFragment target;

  private View view2131231541;

  private View view2131230859;

  @UiThread
  public PaymentUnsuccessfullFragment_ViewBinding(final PaymentUnsuccessfullFragment target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException naming the quoted method if the id is not in
    // the layout, so both views are required.
    view = Utils.findRequiredView(source, R.id.tryAgain, "method 'tryAgain'");
    view2131231541 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.tryAgain();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    view2131230859 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    // Guards against a double unbind: target is nulled first, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131231541.setOnClickListener(null);
    view2131231541 = null;
    view2131230859.setOnClickListener(null);
    view2131230859 = null;

    super.unbind();
  }
}
