/*
 * Binds the button_container view of PreOrderFragment's layout so a click calls the fragment's
 * next method, and clears that listener in unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class PreOrderFragment_ViewBinding extends BaseFragment_ViewBinding {
  private PreOrderFragment target;

  private View view2131230813;

  @UiThread
  public PreOrderFragment_ViewBinding(final PreOrderFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.button_container, "method 'next'");
    view2131230813 = view;
    // The debouncing listener ignores a click that arrives before the re-enable it posts after the
    // previous click has run. This keeps a quick double tap from calling next twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.next();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230813.setOnClickListener(null);
    view2131230813 = null;

    super.unbind();
  }
}
