/*
 * Binds EarnMoneyFragment's share_block and backButton views to showSharePopup() and back(). Both
 * clicks are debounced, so a rapid double tap calls the method once. unbind() clears both
 * listeners and nulls the fields, then lets the base binding release its own views.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class EarnMoneyFragment_ViewBinding extends BaseFragment_ViewBinding {
  private EarnMoneyFragment target;

  private View view2131952069;

  private View view2131951721;

  @UiThread
  public EarnMoneyFragment_ViewBinding(final EarnMoneyFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // share_block is required. If it is missing, the constructor throws, and the message quotes
    // the method description.
    view = Utils.findRequiredView(source, R.id.share_block, "method 'showSharePopup'");
    view2131952069 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSharePopup();
      }
    });
    // The back button is looked up in the same source view. Its listener captures the
    // constructor's target, not the field.
    view = Utils.findRequiredView(source, me.qfer.R.id.backButton, "method 'back'");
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
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131952069.setOnClickListener(null);
    view2131952069 = null;
    view2131951721.setOnClickListener(null);
    view2131951721 = null;

    super.unbind();
  }
}
