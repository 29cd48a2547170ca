/*
 * Binds a LoginFragment's back, login and forgot-password buttons to their handlers with debounced
 * click listeners, and makes both the email and password fields call handleTextChange on every
 * text edit. The text watchers are stored in fields because removing one needs the same instance
 * that was added. unbind removes the click listeners first, then each watcher, and then hands off
 * to the base binding.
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

public final class LoginFragment_ViewBinding extends BaseFragment_ViewBinding {
  private LoginFragment target;

  private View backButtonView;

  private View loginView;

  private View forgotPasswordView;

  private View emailEditTextView;

  /**
   * Kept so unbind can pass this exact object to removeTextChangedListener; a new instance would
   * not match.
   */
  private TextWatcher emailEditTextViewTextWatcher;

  private View passwordEditTextView;

  private TextWatcher passwordEditTextViewTextWatcher;

  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "method 'login'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.forgotPassword, "method 'forgotPassword'");
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.forgotPassword();
      }
    });
    // The cast further down requires this view to be a TextView or a subclass such as EditText.
    // Otherwise construction fails with a ClassCastException.
    view = Utils.findRequiredView(source, R.id.emailEditText, "method 'handleTextChange'");
    emailEditTextView = view;
    emailEditTextViewTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.handleTextChange();
      }

      // This callback and afterTextChanged are empty; only the notification during the change is
      // forwarded.
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(emailEditTextViewTextWatcher);
    // The password field shares the same handler, so the call itself does not tell the fragment
    // which field changed.
    view = Utils.findRequiredView(source, R.id.passwordEditText, "method 'handleTextChange'");
    passwordEditTextView = view;
    passwordEditTextViewTextWatcher = new TextWatcher() {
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
    ((TextView) view).addTextChangedListener(passwordEditTextViewTextWatcher);
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
    ((TextView) emailEditTextView).removeTextChangedListener(emailEditTextViewTextWatcher);
    emailEditTextViewTextWatcher = null;
    emailEditTextView = null;
    ((TextView) passwordEditTextView).removeTextChangedListener(passwordEditTextViewTextWatcher);
    passwordEditTextViewTextWatcher = null;
    passwordEditTextView = null;

    super.unbind();
  }
}
