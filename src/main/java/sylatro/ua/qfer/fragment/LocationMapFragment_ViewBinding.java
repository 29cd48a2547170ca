/*
 * Ties the find-me, back and info-container views of a LocationMapFragment to findMe, back and
 * infoContainer through debounced click listeners. The constructor runs on the UI thread after the
 * layout exists, and each lookup throws for a missing id. unbind removes the three listeners,
 * nulls the fields and throws if called again.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class LocationMapFragment_ViewBinding extends BaseFragment_ViewBinding {
  private LocationMapFragment target;

  private View findMeView;

  private View backButtonView;

  private View infoContainerView;

  @UiThread
  public LocationMapFragment_ViewBinding(final LocationMapFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Lookups happen in a fixed order, so a missing id stops construction at that view and the
    // views after it get no listener.
    view = Utils.findRequiredView(source, R.id.find_me, "method 'findMe'");
    findMeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.findMe();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.backButton, "method 'back'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.infoContainer, "method 'infoContainer'");
    infoContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.infoContainer();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each listener holds the fragment, so detaching it stops the view from keeping the fragment
    // reachable.
    findMeView.setOnClickListener(null);
    findMeView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    infoContainerView.setOnClickListener(null);
    infoContainerView = null;

    super.unbind();
  }
}
