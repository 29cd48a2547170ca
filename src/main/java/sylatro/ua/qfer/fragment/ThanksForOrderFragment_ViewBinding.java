/*
 * Hooks three buttons of a ThanksForOrderFragment layout to the fragment's showMyOrder, share and
 * cancel methods through ButterKnife. The base binding runs first; each view is then found, stored
 * and given a debouncing listener. unbind undoes this once, in the same order, then calls the base
 * unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class ThanksForOrderFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ThanksForOrderFragment target;

  private View myOrderView;
  private View shareView;
  private View cancelView;

  @UiThread
  public ThanksForOrderFragment_ViewBinding(final ThanksForOrderFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.myOrder, "method 'showMyOrder'");
    myOrderView = view;
    // DebouncingOnClickListener ignores a tap that arrives before it has re-enabled itself after
    // the previous one, so rapid repeat taps do not call showMyOrder() again; the same holds for
    // share and cancel.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMyOrder();
      }
    });
    view = Utils.findRequiredView(source, R.id.share, "method 'share'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.share();
      }
    });
    // cancel is taken from sylatro.ua.qfer.R, unlike the two ids above.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.cancel, "method 'cancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    // Guards against a second unbind, which would otherwise find the view fields already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    myOrderView.setOnClickListener(null);
    myOrderView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;

    super.unbind();
  }
}
