/*
 * Wires eight clickable views of a StampFragment layout to methods on the fragment using
 * ButterKnife. The constructor lets BaseFragment_ViewBinding bind its own views first. It then
 * looks up each view in source, keeps it in a field and attaches a debouncing listener that calls
 * the matching fragment method. unbind must be called once; it detaches every listener and then
 * hands over to the base class.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class StampFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Non-null from construction until unbind; a null value marks that unbind has already run.
   */
  private StampFragment target;

  private View showAllLocationsView;
  private View backButtonView;
  private View bottomBarView;
  private View addContainerView;
  private View plusView;
  private View minusView;
  private View favoriteButtonView;
  private View inviteFriendsView;

  @UiThread
  public StampFragment_ViewBinding(final StampFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source and names the quoted method in its
    // message, so a layout missing any of these views fails here rather than at click time.
    view = Utils.findRequiredView(source, R.id.showAllLocations, "method 'showAllLocations'");
    showAllLocationsView = view;
    // The listener captures the constructor's final target parameter, not this field, so clearing
    // the field alone would not release the fragment; each listener is removed again in unbind.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAllLocations();
      }
    });
    view = Utils.findRequiredView(source, R.id.backButton, "method 'back'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    // Unlike the other ids here, bottom_bar is read from sylatro.ua.qfer.R rather than
    // me.qfer.R.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.bottom_bar, "method 'showBasket'");
    bottomBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showBasket();
      }
    });
    view = Utils.findRequiredView(source, R.id.addContainer, "method 'addToBucket'");
    addContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addToBucket();
      }
    });
    view = Utils.findRequiredView(source, R.id.plus, "method 'plus'");
    plusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.plus();
      }
    });
    view = Utils.findRequiredView(source, R.id.minus, "method 'minus'");
    minusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.minus();
      }
    });
    view = Utils.findRequiredView(source, R.id.favoriteButton, "method 'favoriteButton'");
    favoriteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.favoriteButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.inviteFriends, "method 'inviteFriends'");
    inviteFriendsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteFriends();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before detaching views means a second unbind call hits the check above and
    // throws, instead of dereferencing fields already set to null.
    target = null;

    showAllLocationsView.setOnClickListener(null);
    showAllLocationsView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    bottomBarView.setOnClickListener(null);
    bottomBarView = null;
    addContainerView.setOnClickListener(null);
    addContainerView = null;
    plusView.setOnClickListener(null);
    plusView = null;
    minusView.setOnClickListener(null);
    minusView = null;
    favoriteButtonView.setOnClickListener(null);
    favoriteButtonView = null;
    inviteFriendsView.setOnClickListener(null);
    inviteFriendsView = null;

    // The base class is released last, the reverse of the constructor, where it was bound first.
    super.unbind();
  }
}
