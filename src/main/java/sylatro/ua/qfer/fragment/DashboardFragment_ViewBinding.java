/*
 * Connects the dashboard layout's clickable views to DashboardFragment methods. Several methods
 * can be reached from more than one view. Two views each lead to showAllPopularCompanies,
 * showAllWithDeliveryCompanies, showAllNewCompanies, showAllOrder and search, and five lead to
 * showSharePopup, so tapping a section's label, icon or arrow acts like tapping the section
 * itself. Each view found is stored in its own field, and unbind() goes through the same nineteen
 * fields to detach the listeners and drop the references.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sylatro.ua.qfer.R;

public final class DashboardFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Non-null from construction until the first unbind(). It also serves as the flag that stops
   * unbind() from running twice.
   */
  private DashboardFragment target;

  private View view2131951811;

  private View view2131951818;

  private View view2131951824;

  private View view2131951834;

  private View view2131951836;

  private View view2131951841;

  private View view2131951844;

  private View view2131951847;

  private View view2131951849;

  private View view2131951856;

  private View view2131951860;

  private View view2131951769;

  private View view2131951870;

  private View view2131951873;

  private View view2131951884;

  private View view2131951874;

  private View view2131951812;

  private View view2131231375;

  private View view2131951808;

  /**
   * Must run on the main thread. super(...) binds the base fragment's views first. After that,
   * each findRequiredView call throws if its id is not in source, and puts the quoted description
   * in the error message. A layout missing any of these nineteen views therefore fails when it is
   * bound, not on the first click.
   */
  @UiThread
  public DashboardFragment_ViewBinding(final DashboardFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.addFollow, "method 'addFollow'");
    view2131951811 = view;
    // DebouncingOnClickListener ignores a click that arrives before it re-enables itself on the
    // main thread, so a quick double tap calls the fragment method only once. The anonymous class
    // refers to the final constructor parameter target, not the field. Nulling the field in
    // unbind() therefore does not stop it; only removing the listener does.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.addFollow();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAlFavorite, "method 'showAlFavorite'");
    view2131951818 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAlFavorite();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.locationName, "method 'showLocations'");
    view2131951824 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showLocations();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllPopularCompanies, "method 'showAllPopularCompanies'");
    view2131951834 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllPopularCompanies();
      }
    });
    // This is the second view bound to showAllPopularCompanies, so a click on either view produces
    // the same fragment call.
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllPopular, "method 'showAllPopularCompanies'");
    view2131951836 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllPopularCompanies();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllWithDeliveryCompanies, "method 'showAllWithDeliveryCompanies'");
    view2131951841 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllWithDeliveryCompanies();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllWithDelivery, "method 'showAllWithDeliveryCompanies'");
    view2131951844 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllWithDeliveryCompanies();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllNewCompanies, "method 'showAllNewCompanies'");
    view2131951847 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllNewCompanies();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllNew, "method 'showAllNewCompanies'");
    view2131951849 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllNewCompanies();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllOrder, "method 'showAllOrder'");
    view2131951856 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllOrder();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.showAllOffers, "method 'showAllOrder'");
    view2131951860 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAllOrder();
      }
    });
    // First of five bindings to showSharePopup. freeLaunchSection, freeLaunch, freeLaunchLabel,
    // icon and arrow all open the same popup. If one of them is removed from the layout, its line
    // here must be removed too, or binding throws.
    view = Utils.findRequiredView(source, R.id.freeLaunchSection, "method 'showSharePopup'");
    view2131951769 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSharePopup();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.freeLaunch, "method 'showSharePopup'");
    view2131951870 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSharePopup();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.freeLaunchLabel, "method 'showSharePopup'");
    view2131951873 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSharePopup();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.icon, "method 'showSharePopup'");
    view2131951884 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSharePopup();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.arrow, "method 'showSharePopup'");
    view2131951874 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSharePopup();
      }
    });
    // searchContainer and searchLabel both start search(), so the whole search area responds to a
    // tap.
    view = Utils.findRequiredView(source, R.id.searchContainer, "method 'search'");
    view2131951812 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.search();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.searchLabel, "method 'search'");
    view2131231375 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.search();
      }
    });
    view = Utils.findRequiredView(source, me.qfer.R.id.feedback, "method 'sendFeedback'");
    view2131951808 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.sendFeedback();
      }
    });
  }

  /**
   * Undoes the constructor. It checks and clears target, detaches and forgets each bound view,
   * then releases the base bindings.
   */
  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each listener is cleared before its field is nulled. Nulling the field alone would leave the
    // view holding a listener that still calls into the fragment through the captured parameter.
    view2131951811.setOnClickListener(null);
    view2131951811 = null;
    view2131951818.setOnClickListener(null);
    view2131951818 = null;
    view2131951824.setOnClickListener(null);
    view2131951824 = null;
    view2131951834.setOnClickListener(null);
    view2131951834 = null;
    view2131951836.setOnClickListener(null);
    view2131951836 = null;
    view2131951841.setOnClickListener(null);
    view2131951841 = null;
    view2131951844.setOnClickListener(null);
    view2131951844 = null;
    view2131951847.setOnClickListener(null);
    view2131951847 = null;
    view2131951849.setOnClickListener(null);
    view2131951849 = null;
    view2131951856.setOnClickListener(null);
    view2131951856 = null;
    view2131951860.setOnClickListener(null);
    view2131951860 = null;
    view2131951769.setOnClickListener(null);
    view2131951769 = null;
    view2131951870.setOnClickListener(null);
    view2131951870 = null;
    view2131951873.setOnClickListener(null);
    view2131951873 = null;
    view2131951884.setOnClickListener(null);
    view2131951884 = null;
    view2131951874.setOnClickListener(null);
    view2131951874 = null;
    view2131951812.setOnClickListener(null);
    view2131951812 = null;
    view2131231375.setOnClickListener(null);
    view2131231375 = null;
    view2131951808.setOnClickListener(null);
    view2131951808 = null;

    // The base binding is released last, after this class has let go of its own views.
    super.unbind();
  }
}
