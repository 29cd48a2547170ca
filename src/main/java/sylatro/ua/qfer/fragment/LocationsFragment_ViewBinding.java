/*
 * Binds the list tab, map tab and back button of a LocationsFragment to showListTab, showMapTab
 * and back. Each tap goes through a debouncing listener, so rapid taps on the two tabs do not both
 * fire before the first is handled.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class LocationsFragment_ViewBinding extends BaseFragment_ViewBinding {
  private LocationsFragment target;

  private View listTabView;

  private View mapTabView;

  private View backButtonView;

  @UiThread
  public LocationsFragment_ViewBinding(final LocationsFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // All three ids must exist in the layout passed as source. Otherwise findRequiredView throws
    // and the binding is never completed.
    view = Utils.findRequiredView(source, R.id.listTab, "method 'showListTab'");
    listTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showListTab();
      }
    });
    view = Utils.findRequiredView(source, R.id.mapTab, "method 'showMapTab'");
    mapTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showMapTab();
      }
    });
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    // target doubles as the bound flag: it is non-null from construction until the first unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    listTabView.setOnClickListener(null);
    listTabView = null;
    mapTabView.setOnClickListener(null);
    mapTabView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
