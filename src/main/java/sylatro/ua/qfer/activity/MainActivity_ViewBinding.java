/*
 * Wires six views in a MainActivity window to click handlers and later detaches them. The
 * constructor looks each view up by id under the given root, stores it in a field and attaches a
 * debouncing listener that forwards to the activity. unbind must then be called once, on the UI
 * thread, to remove every listener and drop the references. Five menu items share one handler that
 * receives the tapped view, while the email button calls a handler with no argument.
 */
package sylatro.ua.qfer.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; null here marks the bindings as already cleared.
   */
  private MainActivity target;

  private View burgerItemView;

  private View mapItemView;

  private View dialogItemView;

  private View giftItemView;

  private View personItemView;

  private View changeEmailButtonView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the activity's content must already be
    // set or the required-view lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException naming this handler if the id is absent under
    // source, so a layout missing any of the six ids fails there and leaves later views unbound.
    view = Utils.findRequiredView(source, R.id.burgerItem, "method 'clickToItemMenu'");
    burgerItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The same handler serves all five menu items; it receives the tapped view so it can tell
        // them apart by id.
        target.clickToItemMenu(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.mapItem, "method 'clickToItemMenu'");
    mapItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickToItemMenu(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialogItem, "method 'clickToItemMenu'");
    dialogItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickToItemMenu(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.giftItem, "method 'clickToItemMenu'");
    giftItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickToItemMenu(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.personItem, "method 'clickToItemMenu'");
    personItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickToItemMenu(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.changeEmailButton, "method 'changeEmailButton'");
    changeEmailButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeEmailButton();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    burgerItemView.setOnClickListener(null);
    burgerItemView = null;
    mapItemView.setOnClickListener(null);
    mapItemView = null;
    dialogItemView.setOnClickListener(null);
    dialogItemView = null;
    giftItemView.setOnClickListener(null);
    giftItemView = null;
    personItemView.setOnClickListener(null);
    personItemView = null;
    changeEmailButtonView.setOnClickListener(null);
    changeEmailButtonView = null;
  }
}
