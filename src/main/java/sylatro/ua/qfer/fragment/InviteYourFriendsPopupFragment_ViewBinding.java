/*
 * Attaches debounced click handlers to the cancel view and two share views of an
 * InviteYourFriendsPopupFragment. Cancel calls back, and each share view calls its matching share
 * method. Each view is looked up once in the constructor and kept so that unbind can detach its
 * listener.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class InviteYourFriendsPopupFragment_ViewBinding extends BaseFragment_ViewBinding {
  private InviteYourFriendsPopupFragment target;

  private View cancelView;

  private View shareToFacebookView;

  private View smsShareView;

  @UiThread
  public InviteYourFriendsPopupFragment_ViewBinding(final InviteYourFriendsPopupFragment target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // The cancel view routes to back, not to a method named after it, so cancelling behaves like
    // the fragment's back action.
    view = Utils.findRequiredView(source, R.id.cancel, "method 'back'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.shareToFacebook, "method 'shareToFacebook'");
    shareToFacebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.shareToFacebook();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.smsShare, "method 'smsShare'");
    smsShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.smsShare();
      }
    });
  }

  @Override
  public void unbind() {
    // Fails fast on a repeat unbind. Because target is cleared before the views, this check is the
    // only guard.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
    shareToFacebookView.setOnClickListener(null);
    shareToFacebookView = null;
    smsShareView.setOnClickListener(null);
    smsShareView = null;

    // Base cleanup runs after this class's three views are released.
    super.unbind();
  }
}
