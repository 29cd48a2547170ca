/*
 * Wires the cancel, myOrder and share views of OrderProgressFragment's layout to its back,
 * showMyOrder and share methods through ButterKnife debouncing click listeners, and undoes that in
 * unbind. The cancel id comes from the imported sylatro.ua.qfer.R, while the other two are read
 * from me.qfer.R by full name.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class OrderProgressFragment_ViewBinding extends BaseFragment_ViewBinding {
  private OrderProgressFragment target;

  private View view2131230816;

  private View view2131231226;

  private View view2131231417;

  @UiThread
  public OrderProgressFragment_ViewBinding(final OrderProgressFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.cancel, "method 'back'");
    view2131230816 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.myOrder, "method 'showMyOrder'");
    view2131231226 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showMyOrder();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.share, "method 'share'");
    view2131231417 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.share();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws because target is already null. Each listener is cleared before its
    // field is nulled, so the view no longer holds the fragment through it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230816.setOnClickListener(null);
    view2131230816 = null;
    view2131231226.setOnClickListener(null);
    view2131231226 = null;
    view2131231417.setOnClickListener(null);
    view2131231417 = null;

    super.unbind();
  }
}
