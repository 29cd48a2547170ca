/*
 * Binds three controls of a ChooseLocationFragment, map choice, back and current location, each to
 * a no-argument handler, after the base container binding. unbind releases them in the same order
 * and then defers to the base.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class ChooseLocationFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ChooseLocationFragment target;

  private View chooseInMapView;

  private View backButtonView;

  private View useMyCurrentLocationView;

  @UiThread
  public ChooseLocationFragment_ViewBinding(ChooseLocationFragment target, View source) {
    super(target, source);
    this.target = target;

    View view;
    // chooseInMap and useMyCurrentLocation come from sylatro.ua.qfer.R, while backButton comes
    // from me.qfer.R. Each class must define the id it is asked for.
    view = Utils.findRequiredView(source, R.id.chooseInMap, "method 'chooseInMap'");
    chooseInMapView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseInMap();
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
    // Bound last, so if chooseInMap or backButton is missing this view is never reached and stays
    // unbound.
    view = Utils.findRequiredView(source, R.id.useMyCurrentLocation, "method 'useMyCurrentLocation'");
    useMyCurrentLocationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      // Shares the global debounce with the other two listeners, so tapping back and this view in
      // the same moment runs only the first handler.
      @Override
      public void doClick(View p0) {
        target.useMyCurrentLocation();
      }
    });
  }

  @Override
  public void unbind() {
    // target is reset before the views so a repeat call fails at the check instead of on a null
    // view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    chooseInMapView.setOnClickListener(null);
    chooseInMapView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    useMyCurrentLocationView.setOnClickListener(null);
    useMyCurrentLocationView = null;

    super.unbind();
  }
}
