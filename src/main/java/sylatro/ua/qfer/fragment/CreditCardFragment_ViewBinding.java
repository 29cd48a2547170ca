/*
 * Connects a CreditCardFragment to its layout. The constructor finds the accept and backButton
 * views inside the source view and sends their clicks to the fragment's accept() and back()
 * methods. unbind() later detaches those listeners. Each view is kept in a field only so that
 * unbind() can reach it again.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class CreditCardFragment_ViewBinding extends BaseFragment_ViewBinding {
  private CreditCardFragment target;

  private View view2131951716;

  private View view2131951721;

  @UiThread
  public CreditCardFragment_ViewBinding(final CreditCardFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.accept, "method 'accept'");
    view2131951716 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.accept();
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
    // The first unbind() sets target to null, so a second call fails here. The owning fragment
    // must call unbind() exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131951716.setOnClickListener(null);
    view2131951716 = null;
    view2131951721.setOnClickListener(null);
    view2131951721 = null;

    super.unbind();
  }
}
