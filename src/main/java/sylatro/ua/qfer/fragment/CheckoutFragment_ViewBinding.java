/*
 * Binds the fragment's backButton to its back handler on top of the base container binding, and
 * undoes both on unbind, own view first.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class CheckoutFragment_ViewBinding extends BaseFragment_ViewBinding {
  private CheckoutFragment target;

  private View backButtonView;

  @UiThread
  public CheckoutFragment_ViewBinding(CheckoutFragment target, View source) {
    super(target, source);
    this.target = target;

    View view;
    // Throws IllegalStateException mentioning method 'back' if the layout lacks backButton, after
    // the base has already bound global_container.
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

    // Removing the listener drops the view's hold on the fragment the listener captured.
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
