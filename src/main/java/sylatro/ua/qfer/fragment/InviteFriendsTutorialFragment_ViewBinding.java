/*
 * Binds the single button container of an InviteFriendsTutorialFragment so that a tap calls next,
 * and removes that binding again on unbind.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class InviteFriendsTutorialFragment_ViewBinding extends BaseFragment_ViewBinding {
  private InviteFriendsTutorialFragment target;

  private View buttonContainerView;

  @UiThread
  public InviteFriendsTutorialFragment_ViewBinding(final InviteFriendsTutorialFragment target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // Construction throws here if the layout lacks this id, so the tutorial cannot bind without
    // it.
    view = Utils.findRequiredView(source, R.id.button_container, "method 'next'");
    buttonContainerView = view;
    // The listener is debounced, so a double tap that lands before the first tap is handled
    // advances only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.next();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws here because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    buttonContainerView.setOnClickListener(null);
    buttonContainerView = null;

    super.unbind();
  }
}
