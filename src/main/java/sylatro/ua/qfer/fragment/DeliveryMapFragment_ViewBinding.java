/*
 * Connects DeliveryMapFragment's clear, address, save and backButton views to the fragment methods
 * of the same names, with back() for backButton. Each click goes through a debouncing listener, so
 * repeated taps that come too quickly reach the fragment once. unbind() clears all four listeners
 * and references, then hands over to the base binding. It must be called exactly once, after which
 * this object cannot be used again.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class DeliveryMapFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DeliveryMapFragment target;

  private View view2131952131;

  private View view2131952129;

  private View view2131952132;

  private View view2131951721;

  @UiThread
  public DeliveryMapFragment_ViewBinding(final DeliveryMapFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // All four views must exist in source; otherwise findRequiredView throws and the constructor
    // ends with nothing bound.
    view = Utils.findRequiredView(source, R.id.clear, "method 'clear'");
    view2131952131 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clear();
      }
    });
    view = Utils.findRequiredView(source, R.id.address, "method 'address'");
    view2131952129 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.address();
      }
    });
    view = Utils.findRequiredView(source, R.id.save, "method 'save'");
    view2131952132 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.save();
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
    // After the first call, target is null, so a repeated unbind() throws instead of calling
    // setOnClickListener on fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Listeners are cleared in the same order the constructor set them, before each reference is
    // dropped.
    view2131952131.setOnClickListener(null);
    view2131952131 = null;
    view2131952129.setOnClickListener(null);
    view2131952129 = null;
    view2131952132.setOnClickListener(null);
    view2131952132 = null;
    view2131951721.setOnClickListener(null);
    view2131951721 = null;

    super.unbind();
  }
}
