/*
 * Binds the skip and allow views of DiscoverWhatIsNearbyFragment so that their clicks call skip()
 * and allow(). The constructor runs on the main thread after the base binding. unbind() detaches
 * both listeners and may be called only once.
 */
package sylatro.ua.qfer.fragment;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.qfer.R;

public final class DiscoverWhatIsNearbyFragment_ViewBinding extends BaseFragment_ViewBinding {
  private DiscoverWhatIsNearbyFragment target;

  private View view2131952218;

  private View view2131952219;

  @UiThread
  public DiscoverWhatIsNearbyFragment_ViewBinding(final DiscoverWhatIsNearbyFragment target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // Both lookups must succeed; a layout without skip or allow makes findRequiredView throw while
    // binding.
    view = Utils.findRequiredView(source, R.id.skip, "method 'skip'");
    view2131952218 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.skip();
      }
    });
    view = Utils.findRequiredView(source, R.id.allow, "method 'allow'");
    view2131952219 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.allow();
      }
    });
  }

  @Override
  public void unbind() {
    // Setting target to null first marks this binding as cleared, so a second call throws here
    // instead of reaching the null view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131952218.setOnClickListener(null);
    view2131952218 = null;
    view2131952219.setOnClickListener(null);
    view2131952219 = null;

    super.unbind();
  }
}
