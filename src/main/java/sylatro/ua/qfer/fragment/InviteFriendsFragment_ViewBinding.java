/*
 * Connects eight views of an InviteFriendsFragment layout to the fragment's click handlers: three
 * switch between earn, spend and history, one is a back button and four are share actions. The
 * constructor finds each view by id, stores it and attaches a debounced listener that calls the
 * target. unbind undoes exactly that work and may run only once.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class InviteFriendsFragment_ViewBinding extends BaseFragment_ViewBinding {
  private InviteFriendsFragment target;

  private View earnView;

  private View spendView;

  private View historyView;

  private View backButtonView;

  private View smsShareView;

  private View facebookShareView;

  private View emailShareView;

  private View messengerShareView;

  @UiThread
  public InviteFriendsFragment_ViewBinding(final InviteFriendsFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if this id is missing from the layout, and its message quotes the
    // handler text, so all eight ids must be present before the binding can finish.
    view = Utils.findRequiredView(source, R.id.earn, "method 'showEarn'");
    earnView = view;
    // The debouncing listener drops a click that arrives before the previous debounced click has
    // been handled, so a quick double tap calls showEarn only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showEarn();
      }
    });
    view = Utils.findRequiredView(source, R.id.spend, "method 'showSpend'");
    spendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSpend();
      }
    });
    view = Utils.findRequiredView(source, R.id.history, "method 'showHistory'");
    historyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.smsShare, "method 'smsShare'");
    smsShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.smsShare();
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.facebookShare, "method 'facebookShare'");
    facebookShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.facebookShare();
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.emailShare, "method 'emailShare'");
    emailShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.emailShare();
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.messengerShare, "method 'messengerShare'");
    messengerShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.messengerShare();
      }
    });
  }

  @Override
  public void unbind() {
    // Because target is cleared first, a repeat call fails here instead of dereferencing the view
    // fields below, which are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each anonymous listener captures the fragment, so removing it cuts the view's path to the
    // fragment. Nulling the field then frees the view itself.
    earnView.setOnClickListener(null);
    earnView = null;
    spendView.setOnClickListener(null);
    spendView = null;
    historyView.setOnClickListener(null);
    historyView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    smsShareView.setOnClickListener(null);
    smsShareView = null;
    facebookShareView.setOnClickListener(null);
    facebookShareView = null;
    emailShareView.setOnClickListener(null);
    emailShareView = null;
    messengerShareView.setOnClickListener(null);
    messengerShareView = null;

    // The base binding is released only after this class has cleared its own views.
    super.unbind();
  }
}
