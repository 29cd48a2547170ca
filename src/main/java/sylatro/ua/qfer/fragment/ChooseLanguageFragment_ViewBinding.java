/*
 * Connects a ChooseLanguageFragment's back button to its back handler, layered over the
 * global_container binding set up by the base class.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class ChooseLanguageFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ChooseLanguageFragment target;

  private View backButtonView;

  @UiThread
  public ChooseLanguageFragment_ViewBinding(ChooseLanguageFragment target, View source) {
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
    // Guards against a double unbind, which would otherwise reach the already nulled view field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
