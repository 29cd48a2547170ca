/*
 * Wires five views of OrderBucketFragment's layout to its click handlers through ButterKnife. The
 * constructor finds each view, keeps it in a field and sets a debouncing click listener that
 * forwards to the fragment. unbind may run only once: it detaches every listener and drops every
 * reference, then releases the base binding.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class OrderBucketFragment_ViewBinding extends BaseFragment_ViewBinding {
  private OrderBucketFragment target;

  private View view2131231285;

  private View view2131231288;

  private View view2131231284;

  private View view2131230816;

  private View view2131230889;

  @UiThread
  public OrderBucketFragment_ViewBinding(final OrderBucketFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Both payment views call check with the clicked view, so the fragment tells the two options
    // apart by that argument. findRequiredView throws IllegalStateException if an id is absent
    // from the layout.
    view = Utils.findRequiredView(source, R.id.paymentCard, "method 'check'");
    view2131231285 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.check(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.paymentQfer, "method 'check'");
    view2131231288 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.check(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.payButton, "method 'payButton'");
    view2131231284 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.payButton();
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.cancel, "method 'back'");
    view2131230816 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, sylatro.ua.qfer.R.id.container, "method 'containerClick'");
    view2131230889 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.containerClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Nulling target makes a repeat unbind throw here. The listeners hold the constructor's target
    // parameter, not this field, so clearing them below is what frees the fragment from the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131231285.setOnClickListener(null);
    view2131231285 = null;
    view2131231288.setOnClickListener(null);
    view2131231288 = null;
    view2131231284.setOnClickListener(null);
    view2131231284 = null;
    view2131230816.setOnClickListener(null);
    view2131230816 = null;
    view2131230889.setOnClickListener(null);
    view2131230889 = null;

    super.unbind();
  }
}
