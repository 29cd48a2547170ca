/*
 * Binds the back button of a WebViewFragment layout so that debounced clicks call target.back(),
 * after BaseFragment_ViewBinding has bound its own views. unbind may run once; it removes the
 * listener, which holds the fragment, then releases the base binding.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class WebViewFragment_ViewBinding extends BaseFragment_ViewBinding {
  private WebViewFragment target;

  private View backButtonView;

  @UiThread
  public WebViewFragment_ViewBinding(final WebViewFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Fails with an exception naming 'back' if the layout lacks backButton.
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

    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
