/*
 * Binds FeedbackFragment's submit, container and backButton views to submit(), containerClick()
 * and back(). The constructor must run on the main thread and calls the base binding first.
 * unbind() detaches the three listeners in the order they were set, drops the references and then
 * releases the base binding. A second unbind() throws.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class FeedbackFragment_ViewBinding extends BaseFragment_ViewBinding {
  private FeedbackFragment target;

  private View view2131951840;

  private View view2131951751;

  private View view2131951721;

  @UiThread
  public FeedbackFragment_ViewBinding(final FeedbackFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    view2131951840 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.submit();
      }
    });
    // The container view also takes clicks, so tapping outside the other controls calls
    // containerClick(). Like every lookup here, it throws if the id is missing from source.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.container, "method 'containerClick'");
    view2131951751 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.containerClick();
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
    // target doubles as the cleared flag. Once it is null, any further unbind() is rejected before
    // any view field is used.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131951840.setOnClickListener(null);
    view2131951840 = null;
    view2131951751.setOnClickListener(null);
    view2131951751 = null;
    view2131951721.setOnClickListener(null);
    view2131951721 = null;

    super.unbind();
  }
}
