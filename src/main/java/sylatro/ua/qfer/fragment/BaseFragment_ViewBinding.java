/*
 * Binds a fragment's global_container view to its emptyClick handler and is the base that the
 * fragment bindings here extend; they call this constructor before binding their own views and
 * this unbind after clearing theirs.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public class BaseFragment_ViewBinding implements Unbinder {
  /**
   * Kept apart from any subclass's own target field, so each class checks and clears its own in
   * unbind.
   */
  private BaseFragment target;

  private View globalContainerView;

  @UiThread
  public BaseFragment_ViewBinding(BaseFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.global_container, "method 'emptyClick'");
    globalContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.emptyClick();
      }
    });
  }

  /**
   * Marked CallSuper because subclasses must end their unbind here, or the container keeps its
   * listener and the fragment reference.
   */
  @CallSuper
  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    globalContainerView.setOnClickListener(null);
    globalContainerView = null;
  }
}
