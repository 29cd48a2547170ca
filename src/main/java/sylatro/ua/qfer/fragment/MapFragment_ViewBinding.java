/*
 * Connects the find-me, search-here and info-container views of a MapFragment to findMe,
 * searchHere and infoContainer through debounced click listeners. The views are found and bound in
 * the constructor on the UI thread and released by a single unbind call.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class MapFragment_ViewBinding extends BaseFragment_ViewBinding {
  private MapFragment target;

  private View findMeView;

  private View searchHereView;

  private View infoContainerView;

  @UiThread
  public MapFragment_ViewBinding(final MapFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Construction throws here if the layout has no such id, which leaves the later views unbound.
    view = Utils.findRequiredView(source, R.id.find_me, "method 'findMe'");
    findMeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.findMe();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.searchHere, "method 'searchHere'");
    searchHereView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.searchHere();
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
    // Calling unbind twice throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Dropping both the listener and the view reference lets the fragment and its view be
    // collected.
    findMeView.setOnClickListener(null);
    findMeView = null;
    searchHereView.setOnClickListener(null);
    searchHereView = null;
    infoContainerView.setOnClickListener(null);
    infoContainerView = null;

    super.unbind();
  }
}
