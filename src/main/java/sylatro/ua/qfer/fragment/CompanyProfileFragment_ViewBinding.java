/*
 * Binds seventeen views of a CompanyProfileFragment to seven click handlers, on top of the base
 * container binding. Locations, times, feedback and follow each call their own no-argument
 * handler. Eight views, dineIn and takeaway with their Back, Icon and Label views, all call dineIn
 * with the tapped view, while the four delivery views call delivery with no argument. unbind
 * releases all seventeen in field order and then lets the base clear its container.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class CompanyProfileFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Typed as the concrete fragment, but only read as the cleared-or-not flag, since every listener
   * calls the constructor parameter.
   */
  private CompanyProfileFragment target;

  private View locationsView;

  private View timesView;

  private View feedbackView;

  private View followView;

  private View dineInView;

  private View dineInBackView;

  private View dineInIconView;

  private View dineInLabelView;

  private View takeawayView;

  private View takeawayBackView;

  private View takeawayIconView;

  private View takeawayLabelView;

  private View deliveryView;

  private View deliveryIconView;

  private View deliveryLabelView;

  private View deliveryBackView;

  /**
   * Bound last, so any missing id above leaves the back button without a listener when the
   * constructor throws.
   */
  private View backButtonView;

  @UiThread
  public CompanyProfileFragment_ViewBinding(CompanyProfileFragment target, View source) {
    super(target, source);
    this.target = target;

    View view;
    // Each lookup is made once and kept in a field because unbind needs the exact view to remove
    // its listener.
    view = Utils.findRequiredView(source, R.id.locations, "method 'showAllLocations'");
    locationsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAllLocations();
      }
    });
    view = Utils.findRequiredView(source, R.id.times, "method 'showWorkSchedule'");
    timesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showWorkSchedule();
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback, "method 'showFeedbackForm'");
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFeedbackForm();
      }
    });
    // follow takes no argument, so repeated taps are spaced only by the shared debounce, not by
    // anything in this class.
    view = Utils.findRequiredView(source, R.id.follow, "method 'follow'");
    followView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.follow();
      }
    });
    view = Utils.findRequiredView(source, R.id.dineIn, "method 'dineIn'");
    dineInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Passing p0 lets dineIn tell which of its eight views was tapped; for example, a tap on
        // dineInLabel arrives with that label view.
        target.dineIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.dineInBack, "method 'dineIn'");
    dineInBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // dineInBack also reaches dineIn, so that handler must accept a back view alongside the
        // main, icon and label views.
        target.dineIn(p0);
      }
    });
    // dineInIcon, takeawayIcon and deliveryIcon are read from sylatro.ua.qfer.R; every other
    // id here comes from me.qfer.R.
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.dineInIcon, "method 'dineIn'");
    dineInIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dineIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.dineInLabel, "method 'dineIn'");
    dineInLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dineIn(p0);
      }
    });
    // The takeaway group also routes to dineIn, not to a handler of its own, so any split between
    // dine-in and takeaway has to be made from the view p0.
    view = Utils.findRequiredView(source, R.id.takeaway, "method 'dineIn'");
    takeawayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dineIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.takeawayBack, "method 'dineIn'");
    takeawayBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dineIn(p0);
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.takeawayIcon, "method 'dineIn'");
    takeawayIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dineIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.takeawayLabel, "method 'dineIn'");
    takeawayLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dineIn(p0);
      }
    });
    // The delivery views call delivery without the view, so all four taps are handled the same
    // way.
    view = Utils.findRequiredView(source, R.id.delivery, "method 'delivery'");
    deliveryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delivery();
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.deliveryIcon, "method 'delivery'");
    deliveryIconView = view;
    // A tap on deliveryIcon has the same effect as a tap on delivery, since the view is not passed
    // on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delivery();
      }
    });
    view = Utils.findRequiredView(source, R.id.deliveryLabel, "method 'delivery'");
    deliveryLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delivery();
      }
    });
    view = Utils.findRequiredView(source, R.id.deliveryBack, "method 'delivery'");
    deliveryBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delivery();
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
  }

  @Override
  public void unbind() {
    // A repeat unbind throws here before touching any view field, since they are nulled below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Order matches the constructor; each view loses its listener, which also drops the fragment
    // reference the listener captured.
    locationsView.setOnClickListener(null);
    locationsView = null;
    timesView.setOnClickListener(null);
    timesView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
    followView.setOnClickListener(null);
    followView = null;
    dineInView.setOnClickListener(null);
    dineInView = null;
    dineInBackView.setOnClickListener(null);
    dineInBackView = null;
    dineInIconView.setOnClickListener(null);
    dineInIconView = null;
    dineInLabelView.setOnClickListener(null);
    dineInLabelView = null;
    takeawayView.setOnClickListener(null);
    takeawayView = null;
    takeawayBackView.setOnClickListener(null);
    takeawayBackView = null;
    takeawayIconView.setOnClickListener(null);
    takeawayIconView = null;
    takeawayLabelView.setOnClickListener(null);
    takeawayLabelView = null;
    deliveryView.setOnClickListener(null);
    deliveryView = null;
    deliveryIconView.setOnClickListener(null);
    deliveryIconView = null;
    deliveryLabelView.setOnClickListener(null);
    deliveryLabelView = null;
    deliveryBackView.setOnClickListener(null);
    deliveryBackView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    // Runs after all seventeen views are released so the base can still check and clear its own
    // target.
    super.unbind();
  }
}
