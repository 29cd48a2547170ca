/*
 * Extends the base fragment binding with one view, buttonContainer, whose clicks call the
 * fragment's showChat handler.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class ChatFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ChatFragment target;

  private View buttonContainerView;

  @UiThread
  public ChatFragment_ViewBinding(ChatFragment target, View source) {
    super(target, source);
    // The listener below captures the parameter, not this field; the field only marks whether
    // unbind has run.
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.buttonContainer, "method 'showChat'");
    buttonContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showChat();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    buttonContainerView.setOnClickListener(null);
    buttonContainerView = null;

    // Called last so the base check and container cleanup still run after this class's view is
    // released.
    super.unbind();
  }
}
