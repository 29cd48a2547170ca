/*
 * Binds a ChooseLocationMap's find-me, save and back views to findMe, save and back, on top of the
 * base container binding, and clears them on unbind before the base clears its own.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class ChooseLocationMap_ViewBinding extends BaseFragment_ViewBinding {
  private ChooseLocationMap target;

  private View findMeView;

  private View saveView;

  private View backButtonView;

  @UiThread
  public ChooseLocationMap_ViewBinding(ChooseLocationMap target, View source) {
    // Base binding first: global_container must exist in source too, or construction fails before
    // find_me is searched.
    super(target, source);
    this.target = target;

    View view;
    // find_me comes from sylatro.ua.qfer.R, while save and backButton come from me.qfer.R.
    view = Utils.findRequiredView(source, R.id.find_me, "method 'findMe'");
    findMeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.findMe();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.save, "method 'save'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Debounced like every listener here, so a rapid double tap on save calls target.save once
        // rather than twice.
        target.save();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.backButton, "method 'back'");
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
    // Setting target to null first is what makes a second unbind throw at the check above.
    target = null;

    findMeView.setOnClickListener(null);
    findMeView = null;
    saveView.setOnClickListener(null);
    saveView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
