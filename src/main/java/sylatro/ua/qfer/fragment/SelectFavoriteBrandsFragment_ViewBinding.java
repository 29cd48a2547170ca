/*
 * Binds the save, skip and bottom_bar views of SelectFavoriteBrandsFragment's layout to the
 * fragment's save, skip and bottomBar methods with ButterKnife debouncing click listeners, and
 * clears them in unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class SelectFavoriteBrandsFragment_ViewBinding extends BaseFragment_ViewBinding {
  private SelectFavoriteBrandsFragment target;

  private View view2131231358;

  private View view2131231439;

  private View view2131230801;

  @UiThread
  public SelectFavoriteBrandsFragment_ViewBinding(final SelectFavoriteBrandsFragment target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.save, "method 'save'");
    view2131231358 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.save();
      }
    });
    view = Utils.findRequiredView(source, R.id.skip, "method 'skip'");
    view2131231439 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.skip();
      }
    });
    // bottom_bar is read from sylatro.ua.qfer.R by full name, while save and skip come from the
    // imported me.qfer.R. A missing id makes findRequiredView throw.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.bottom_bar, "method 'bottomBar'");
    view2131230801 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.bottomBar();
      }
    });
  }

  @Override
  public void unbind() {
    // A repeat unbind throws here. Listeners are cleared in the same order they were set, and the
    // base binding is released last.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131231358.setOnClickListener(null);
    view2131231358 = null;
    view2131231439.setOnClickListener(null);
    view2131231439 = null;
    view2131230801.setOnClickListener(null);
    view2131230801 = null;

    super.unbind();
  }
}
