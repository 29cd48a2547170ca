/*
 * Binds button_container in DeliveryInfoFragment so that a click calls back(), and unbind()
 * removes that listener again. The constructor must run on the main thread after the base binding,
 * and unbind() may be called only once.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class DeliveryInfoFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DeliveryInfoFragment target;

  private View view2131951984;

  @UiThread
  public DeliveryInfoFragment_ViewBinding(final DeliveryInfoFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws if the layout has no button_container. The quoted text names the method in the error
    // message.
    view = Utils.findRequiredView(source, R.id.button_container, "method 'back'");
    view2131951984 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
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
