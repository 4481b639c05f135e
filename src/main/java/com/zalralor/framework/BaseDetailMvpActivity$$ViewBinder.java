package com.zalralor.framework;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalralor.app_4904.R;
import com.zalralor.views.ToolbarView;

/**
 * Binds the toolbar field. findRequiredView throws if toolbar_view is absent from the layout.
 */
public class BaseDetailMvpActivity$$ViewBinder<T extends BaseDetailMvpActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.toolbar = (ToolbarView) finder.castView((View) finder.findRequiredView(source, R.id.toolbar_view, "field 'toolbar'"), R.id.toolbar_view, "field 'toolbar'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Simple helper class that contains the logic for unbinding views when {@code unbind} is called.
   * <p>
   * Subclasses that override the protected {@code unbind} method should be sure to call
   * {@code super.unbind} after nulling any fields that have been bound.
   */
  public static class InnerUnbinder<T extends BaseDetailMvpActivity> implements Unbinder {
    private T target;
  
    protected InnerUnbinder(T target) {
      this.target = target;
    }
  
    /**
     * Unbinding works once; a second call throws. The target reference is dropped so the activity
     * is no longer held.
     */
    @Override
    public final void unbind() {
      T target = this.target;
      if (target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      unbind(target);
      
      this.target = null;
    }
  
    protected void unbind(T target) {
      target.toolbar = null;
    }
  }
}
