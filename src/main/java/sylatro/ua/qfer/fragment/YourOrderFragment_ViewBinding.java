/*
 * Connects seven clickable views of a YourOrderFragment layout to fragment methods through
 * ButterKnife: info, back, the basket bar and two pairs of show-all views. After the base binding
 * runs, each view is found in source, saved in its own field and given a debouncing listener.
 * unbind is valid once and reverses every attachment before releasing the base binding.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class YourOrderFragment_ViewBinding extends BaseFragment_ViewBinding {
  private YourOrderFragment target;

  /**
   * Each bound view keeps its own field even when two views share a handler, because unbind needs
   * every view in order to remove its listener.
   */
  private View infoView;
  private View backButtonView;
  private View bottomBarView;
  private View stampShowAllView;
  private View showAllStampView;
  private View orderShowAllView;
  private View showAllOffersView;

  @UiThread
  public YourOrderFragment_ViewBinding(final YourOrderFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.info, "method 'showInfo'");
    infoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showInfo();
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
    // bottom_bar comes from sylatro.ua.qfer.R; the other ids use the imported me.qfer.R.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.bottom_bar, "method 'showBasket'");
    bottomBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showBasket();
      }
    });
    // stampShowAll and showAllStamp both call showAllStamps(), so either view triggers the same
    // handler; the two are looked up separately, and a layout missing either one throws here.
    view = Utils.findRequiredView(source, R.id.stampShowAll, "method 'showAllStamps'");
    stampShowAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAllStamps();
      }
    });
    view = Utils.findRequiredView(source, R.id.showAllStamp, "method 'showAllStamps'");
    showAllStampView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAllStamps();
      }
    });
    // orderShowAll and showAllOffers likewise share showAllOffers(), but each is required in the
    // layout.
    view = Utils.findRequiredView(source, R.id.orderShowAll, "method 'showAllOffers'");
    orderShowAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAllOffers();
      }
    });
    view = Utils.findRequiredView(source, R.id.showAllOffers, "method 'showAllOffers'");
    showAllOffersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAllOffers();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the views means a repeat unbind throws at the guard instead of failing
    // on a null view field.
    target = null;

    infoView.setOnClickListener(null);
    infoView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    bottomBarView.setOnClickListener(null);
    bottomBarView = null;
    stampShowAllView.setOnClickListener(null);
    stampShowAllView = null;
    showAllStampView.setOnClickListener(null);
    showAllStampView = null;
    orderShowAllView.setOnClickListener(null);
    orderShowAllView = null;
    showAllOffersView.setOnClickListener(null);
    showAllOffersView = null;

    // Released last, after all seven listeners here are gone, the reverse of the constructor's
    // order.
    super.unbind();
  }
}
