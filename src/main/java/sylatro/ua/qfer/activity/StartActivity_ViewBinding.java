/*
 * Binds four tappable views in a StartActivity's window to its showTerms, showRegisterForm,
 * showLoginForm and loginWithFaceook handlers, then releases them in unbind. Lookups run in order,
 * so a missing id stops binding at that point with an exception.
 */
package sylatro.ua.qfer.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class StartActivity_ViewBinding implements Unbinder {
  /**
   * The listeners capture the constructor parameter rather than this field, so clearing the field
   * alone would not free the activity; unbind also removes each listener.
   */
  private StartActivity target;

  private View rulesView;

  private View registerView;

  private View loginView;

  private View facebookLoginView;

  @UiThread
  public StartActivity_ViewBinding(StartActivity target) {
    // Searches from the decor view, so this must run after the activity's content view is in
    // place.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StartActivity_ViewBinding(final StartActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.rules, "method 'showTerms'");
    rulesView = view;
    // DebouncingOnClickListener drops a click that arrives before an earlier one's re-enable post
    // has run on the main thread, shared across all such listeners, so a quick double tap reaches
    // showTerms only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTerms();
      }
    });
    view = Utils.findRequiredView(source, R.id.register, "method 'showRegisterForm'");
    registerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showRegisterForm();
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "method 'showLoginForm'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLoginForm();
      }
    });
    // This id is read from sylatro.ua.qfer.R, while the other three come from me.qfer.R. Each
    // class must define the id it is asked for.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.facebook_login, "method 'loginWithFaceook'");
    facebookLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginWithFaceook();
      }
    });
  }

  @Override
  public void unbind() {
    // A second call throws, since target is the only flag showing whether the bindings are still
    // live.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    rulesView.setOnClickListener(null);
    rulesView = null;
    registerView.setOnClickListener(null);
    registerView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    facebookLoginView.setOnClickListener(null);
    facebookLoginView = null;
  }
}
