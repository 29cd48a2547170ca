/*
 * Connects RegisterFragment's layout through ButterKnife. backButton and register forward
 * debounced clicks to back and register. The name, surname, email and password fields all share
 * one handler, handleTextChange, called on every text change. Watchers are kept in fields so
 * unbind can remove the exact instances it added; unbind may run only once and releases the base
 * binding last.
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

public final class RegisterFragment_ViewBinding extends BaseFragment_ViewBinding {
  private RegisterFragment target;

  private View view2131230779;

  private View view2131231340;

  private View view2131231227;

  /**
   * Stored so unbind can hand this same object to removeTextChangedListener.
   */
  private TextWatcher view2131231227TextWatcher;

  private View view2131231489;

  private TextWatcher view2131231489TextWatcher;

  private View view2131230951;

  private TextWatcher view2131230951TextWatcher;

  private View view2131231282;

  private TextWatcher view2131231282TextWatcher;

  @UiThread
  public RegisterFragment_ViewBinding(final RegisterFragment target, View source) {
    // The base binding is set up first and released last in unbind. Any missing id makes
    // findRequiredView throw IllegalStateException.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    view2131230779 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.register, "method 'register'");
    view2131231340 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.register();
      }
    });
    // All four watchers call the same method with no arguments, so handleTextChange receives no
    // hint of which field changed or what its text is.
    view = Utils.findRequiredView(source, R.id.nameEditText, "method 'handleTextChange'");
    view2131231227 = view;
    // Only onTextChanged forwards; before and after are empty. The change also fires for text set
    // from code, not just typing.
    view2131231227TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.handleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131231227TextWatcher);
    view = Utils.findRequiredView(source, R.id.surnameEditText, "method 'handleTextChange'");
    view2131231489 = view;
    view2131231489TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.handleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131231489TextWatcher);
    view = Utils.findRequiredView(source, R.id.emailEditText, "method 'handleTextChange'");
    view2131230951 = view;
    view2131230951TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.handleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131230951TextWatcher);
    // Each field is cast to TextView, so the view at passwordEditText and the others must be
    // TextView subclasses or binding throws ClassCastException.
    view = Utils.findRequiredView(source, R.id.passwordEditText, "method 'handleTextChange'");
    view2131231282 = view;
    view2131231282TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.handleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131231282TextWatcher);
  }

  @Override
  public void unbind() {
    // target is nulled before anything else, so a second unbind throws here rather than failing on
    // nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each watcher is removed before its field is nulled. The watchers and click listeners capture
    // the constructor's target parameter, so removing them is what stops the views holding the
    // fragment.
    view2131230779.setOnClickListener(null);
    view2131230779 = null;
    view2131231340.setOnClickListener(null);
    view2131231340 = null;
    ((TextView) view2131231227).removeTextChangedListener(view2131231227TextWatcher);
    view2131231227TextWatcher = null;
    view2131231227 = null;
    ((TextView) view2131231489).removeTextChangedListener(view2131231489TextWatcher);
    view2131231489TextWatcher = null;
    view2131231489 = null;
    ((TextView) view2131230951).removeTextChangedListener(view2131230951TextWatcher);
    view2131230951TextWatcher = null;
    view2131230951 = null;
    ((TextView) view2131231282).removeTextChangedListener(view2131231282TextWatcher);
    view2131231282TextWatcher = null;
    view2131231282 = null;

    super.unbind();
  }
}
