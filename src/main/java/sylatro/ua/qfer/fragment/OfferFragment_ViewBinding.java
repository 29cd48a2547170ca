/*
 * Wires eight views of an OfferFragment to its handlers: show all locations, back, a bottom bar
 * that opens the basket, an add container that calls addToBucket, plus and minus buttons, a
 * favorite button and invite friends. Every view gets a debounced click listener in the
 * constructor and has it removed in unbind. unbind may run only once and releases the base binding
 * last.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class OfferFragment_ViewBinding extends BaseFragment_ViewBinding {
  private OfferFragment target;

  private View showAllLocationsView;

  private View backButtonView;

  private View bottomBarView;

  private View addContainerView;

  private View plusView;

  private View minusView;

  private View favoriteButtonView;

  private View inviteFriendsView;

  @UiThread
  public OfferFragment_ViewBinding(final OfferFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Each lookup throws if its id is missing, so the layout must contain all eight ids before the
    // fragment can bind.
    view = Utils.findRequiredView(source, R.id.showAllLocations, "method 'showAllLocations'");
    showAllLocationsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllLocations();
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
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.bottom_bar, "method 'showBasket'");
    bottomBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showBasket();
      }
    });
    view = Utils.findRequiredView(source, R.id.addContainer, "method 'addToBucket'");
    addContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.addToBucket();
      }
    });
    // Plus and minus each call once per accepted click. Because the listener debounces, two taps
    // that land before the first is handled call plus only once.
    view = Utils.findRequiredView(source, R.id.plus, "method 'plus'");
    plusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.plus();
      }
    });
    view = Utils.findRequiredView(source, R.id.minus, "method 'minus'");
    minusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.minus();
      }
    });
    view = Utils.findRequiredView(source, R.id.favoriteButton, "method 'favoriteButton'");
    favoriteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.favoriteButton();
      }
    });
    // This binding does no navigation itself; it only forwards the tap to the fragment's
    // inviteFriends method.
    view = Utils.findRequiredView(source, R.id.inviteFriends, "method 'inviteFriends'");
    inviteFriendsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.inviteFriends();
      }
    });
  }

  @Override
  public void unbind() {
    // target is cleared first, so a repeat unbind fails here instead of on the view fields, which
    // are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each of the eight listeners captures the fragment, so detaching them all keeps the destroyed
    // view tree from holding it.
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

    // Runs after this class's own views are released.
    super.unbind();
  }
}
