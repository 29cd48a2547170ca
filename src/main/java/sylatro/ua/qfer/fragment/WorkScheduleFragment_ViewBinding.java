/*
 * Routes debounced clicks on the back button of a WorkScheduleFragment layout to target.back(),
 * binding the base class's views first. A single unbind call drops the listener and the field,
 * then the base binding; a repeat call throws IllegalStateException.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class WorkScheduleFragment_ViewBinding extends BaseFragment_ViewBinding {
  private WorkScheduleFragment target;

  private View backButtonView;

  @UiThread
  public WorkScheduleFragment_ViewBinding(final WorkScheduleFragment target, View source) {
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
    // Clearing target first makes any later unbind fail at the guard above.
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
