/*
 * Binds buttonContainer and backButton in PromoCodeFragment's layout to the fragment's sendPromo
 * and back methods with ButterKnife debouncing click listeners, and detaches both in unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class PromoCodeFragment_ViewBinding extends BaseFragment_ViewBinding {
  private PromoCodeFragment target;

  private View view2131230810;

  private View view2131230779;

  @UiThread
  public PromoCodeFragment_ViewBinding(final PromoCodeFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.buttonContainer, "method 'sendPromo'");
    view2131230810 = view;
    // The debounce ignores a second click that arrives before the posted re-enable runs, which
    // keeps a quick double tap from calling sendPromo twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendPromo();
      }
    });
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    view2131230779 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    // Throws on a repeat unbind, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230810.setOnClickListener(null);
    view2131230810 = null;
    view2131230779.setOnClickListener(null);
    view2131230779 = null;

    super.unbind();
  }
}
