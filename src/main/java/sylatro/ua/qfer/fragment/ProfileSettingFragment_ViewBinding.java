/*
 * Connects the profile settings layout to ProfileSettingFragment through ButterKnife. Five views
 * forward clicks (back, date choice, language, profile update, logout), and five text fields
 * forward every text change to a handler of their own. birthdayEditText carries both a click
 * listener and a text watcher. Each TextWatcher is kept in a field so unbind can remove the same
 * instance it added. unbind may run only once: it clears listeners and watchers, nulls all fields,
 * then releases the base binding.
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

public final class ProfileSettingFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ProfileSettingFragment target;

  private View view2131230779;

  private View view2131230790;

  /**
   * Kept so unbind can pass this exact watcher to removeTextChangedListener; a new instance would
   * not match the registered one.
   */
  private TextWatcher view2131230790TextWatcher;

  private View view2131231155;

  private View view2131230810;

  private View view2131231198;

  private View view2131230951;

  private TextWatcher view2131230951TextWatcher;

  private View view2131231227;

  private TextWatcher view2131231227TextWatcher;

  private View view2131231489;

  private TextWatcher view2131231489TextWatcher;

  private View view2131231291;

  private TextWatcher view2131231291TextWatcher;

  /**
   * Each findRequiredView throws IllegalStateException if its id is absent, so the layout must
   * hold all nine bound views.
   */
  @UiThread
  public ProfileSettingFragment_ViewBinding(final ProfileSettingFragment target, View source) {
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
    // The birthday field gets both a click listener for chooseDate and, below, a text watcher, so
    // the quoted description names both methods for the missing-view error.
    view = Utils.findRequiredView(source, R.id.birthdayEditText, "method 'chooseDate' and method 'birthdayHandleTextChange'");
    view2131230790 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chooseDate();
      }
    });
    // Only onTextChanged forwards; the other two callbacks are empty. It runs on every edit,
    // including text set from code, so a programmatic setText also triggers
    // birthdayHandleTextChange.
    view2131230790TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.birthdayHandleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131230790TextWatcher);
    // language_container and logout are resolved from sylatro.ua.qfer.R by full name, while the
    // other ids come from the imported me.qfer.R.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.language_container, "method 'chooseLanguage'");
    view2131231155 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chooseLanguage();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonContainer, "method 'updateProfile'");
    view2131230810 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.updateProfile();
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.logout, "method 'logout'");
    view2131231198 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.logout();
      }
    });
    // The four text fields from here on have no click listener. Each is cast to TextView, so the
    // view behind the id must be a TextView subclass or the cast throws ClassCastException.
    view = Utils.findRequiredView(source, R.id.emailEditText, "method 'emailHandleTextChange'");
    view2131230951 = view;
    view2131230951TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.emailHandleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131230951TextWatcher);
    view = Utils.findRequiredView(source, R.id.nameEditText, "method 'nameHandleTextChange'");
    view2131231227 = view;
    view2131231227TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.nameHandleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131231227TextWatcher);
    view = Utils.findRequiredView(source, R.id.surnameEditText, "method 'surnameHandleTextChange'");
    view2131231489 = view;
    view2131231489TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.surnameHandleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131231489TextWatcher);
    view = Utils.findRequiredView(source, R.id.phoneEditText, "method 'phoneHandleTextChange'");
    view2131231291 = view;
    view2131231291TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.phoneHandleTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131231291TextWatcher);
  }

  @Override
  public void unbind() {
    // target is nulled first, so a second unbind throws here with a clear message rather than
    // failing on the already-nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230779.setOnClickListener(null);
    view2131230779 = null;
    // The birthday view needs both removals because it was bound both ways. Its watcher is removed
    // before the watcher field is nulled, since removal needs the same instance.
    view2131230790.setOnClickListener(null);
    ((TextView) view2131230790).removeTextChangedListener(view2131230790TextWatcher);
    view2131230790TextWatcher = null;
    view2131230790 = null;
    view2131231155.setOnClickListener(null);
    view2131231155 = null;
    view2131230810.setOnClickListener(null);
    view2131230810 = null;
    view2131231198.setOnClickListener(null);
    view2131231198 = null;
    ((TextView) view2131230951).removeTextChangedListener(view2131230951TextWatcher);
    view2131230951TextWatcher = null;
    view2131230951 = null;
    ((TextView) view2131231227).removeTextChangedListener(view2131231227TextWatcher);
    view2131231227TextWatcher = null;
    view2131231227 = null;
    ((TextView) view2131231489).removeTextChangedListener(view2131231489TextWatcher);
    view2131231489TextWatcher = null;
    view2131231489 = null;
    ((TextView) view2131231291).removeTextChangedListener(view2131231291TextWatcher);
    view2131231291TextWatcher = null;
    view2131231291 = null;

    // The base binding is released after this class's own bindings, the reverse of the constructor
    // order.
    super.unbind();
  }
}
