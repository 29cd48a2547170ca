/*
 * Connects ForgotPasswordFragment to its layout. Clicks on backButton and reestablish call back()
 * and reestablish(), and every text change in emailEditText calls handleTextChange(). The text
 * watcher is kept in a field because the same instance must be passed back when it is removed.
 * unbind() detaches the two click listeners and the watcher, nulls every field and then releases
 * the base binding, and it may run only once.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class ForgotPasswordFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ForgotPasswordFragment target;

  private View view2131951721;

  private View view2131951860;

  private View view2131951909;

  /**
   * Holds the exact watcher instance added in the constructor. removeTextChangedListener matches
   * by instance, so passing a new object would leave this one attached.
   */
  private TextWatcher view2131951909TextWatcher;

  @UiThread
  public ForgotPasswordFragment_ViewBinding(final ForgotPasswordFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    view2131951721 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.reestablish, "method 'reestablish'");
    view2131951860 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.reestablish();
      }
    });
    // The view is later cast to TextView, so emailEditText must be a TextView or a subclass, or
    // the constructor throws ClassCastException.
    view = Utils.findRequiredView(source, R.id.emailEditText, "method 'handleTextChange'");
    view2131951909 = view;
    // Only onTextChanged does any work. Each edit, such as typing or deleting one character, calls
    // handleTextChange() once, and the before and after hooks are left empty.
    view2131951909TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.handleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131951909TextWatcher);
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131951721.setOnClickListener(null);
    view2131951721 = null;
    view2131951860.setOnClickListener(null);
    view2131951860 = null;
    ((TextView) view2131951909).removeTextChangedListener(view2131951909TextWatcher);
    // The watcher field is nulled only after the line above has removed it from the view, because
    // the removal needs that reference.
    view2131951909TextWatcher = null;
    view2131951909 = null;

    super.unbind();
  }
}
