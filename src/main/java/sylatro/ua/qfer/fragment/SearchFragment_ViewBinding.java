/*
 * Binds the backButton view of SearchFragment's layout so a click calls the fragment's back
 * method, and removes that listener in unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class SearchFragment_ViewBinding extends BaseFragment_ViewBinding {
  private SearchFragment target;

  private View view2131230779;

  @UiThread
  public SearchFragment_ViewBinding(final SearchFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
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
    // target is nulled first, so a second unbind throws. The listener is cleared because it
    // captures the constructor's target, which nulling the field does not release.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230779.setOnClickListener(null);
    view2131230779 = null;

    super.unbind();
  }
}
