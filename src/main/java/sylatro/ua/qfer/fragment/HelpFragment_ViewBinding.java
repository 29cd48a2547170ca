/*
 * Binds HelpFragment's feedback, terms and backButton views to sendFeedback(), showTerms() and
 * back(). Each click is debounced, so quick repeated taps trigger the method once. unbind() checks
 * that it has not run before, clears each listener and reference, and releases the base binding
 * last.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class HelpFragment_ViewBinding extends BaseFragment_ViewBinding {
  private HelpFragment target;

  private View view2131951808;

  private View view2131951866;

  private View view2131951721;

  @UiThread
  public HelpFragment_ViewBinding(final HelpFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Every lookup is required. If feedback, terms or backButton is missing from source, binding
    // throws before any listener is set on the views that follow.
    view = Utils.findRequiredView(source, R.id.feedback, "method 'sendFeedback'");
    view2131951808 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.sendFeedback();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms, "method 'showTerms'");
    view2131951866 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showTerms();
      }
    });
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    view2131951721 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    // A null target means bindings were already cleared. Throwing here keeps a repeated call from
    // using the nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131951808.setOnClickListener(null);
    view2131951808 = null;
    view2131951866.setOnClickListener(null);
    view2131951866 = null;
    view2131951721.setOnClickListener(null);
    view2131951721 = null;

    super.unbind();
  }
}
