/*
 * Binds the settings view of ProfileFragment's layout so a click calls showProfileSettings, and
 * removes that listener in unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class ProfileFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ProfileFragment target;

  private View view2131231416;

  @UiThread
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.settings, "method 'showProfileSettings'");
    view2131231416 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showProfileSettings();
      }
    });
  }

  @Override
  public void unbind() {
    // Throws if unbind already ran. The listener is cleared because it holds the fragment through
    // the constructor's target parameter, which nulling the field alone would not release.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131231416.setOnClickListener(null);
    view2131231416 = null;

    super.unbind();
  }
}
