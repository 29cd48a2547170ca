/*
 * Adds a back button binding on top of the base fragment binding, routing its clicks to the
 * fragment's back handler.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class AllNearbyCompaniesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private AllNearbyCompaniesFragment target;

  private View backButtonView;

  @UiThread
  public AllNearbyCompaniesFragment_ViewBinding(AllNearbyCompaniesFragment target, View source) {
    // The base constructor runs first and binds global_container; if that id is missing it throws
    // before the back button is looked up.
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
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;

    // Clears this class's view first, then lets the base release its own target and container.
    super.unbind();
  }
}
