/*
 * Adds to the base fragment binding a backButton view that calls CodeFragment.back on click.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class CodeFragment_ViewBinding extends BaseFragment_ViewBinding {
  private CodeFragment target;

  private View backButtonView;

  @UiThread
  public CodeFragment_ViewBinding(CodeFragment target, View source) {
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

    // Detaching the listener releases the fragment it captured, since the view may outlive this
    // binding.
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
