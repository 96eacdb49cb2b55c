/*
 * Connects the annotated views of PoolingWaitActivity to its layout and releases them again. The
 * one-argument constructor uses the window's decor view as the search root, each lookup fails with
 * the field name if the id is missing or has the wrong type, and unbind clears the fields before
 * the parent binding clears its own.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

public class PoolingWaitActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private PoolingWaitActivity target;

  @UiThread
  public PoolingWaitActivity_ViewBinding(PoolingWaitActivity target) {
    // getWindow().getDecorView() only finds the views once setContentView has run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PoolingWaitActivity_ViewBinding(PoolingWaitActivity target, View source) {
    super(target, source);

    this.target = target;

    target.loadingImageView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_pooling_task_img, "field 'loadingImageView'"), R.id.fragment_pooling_task_img, "field 'loadingImageView'", ImageView.class);
    target.titleTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_pooling_task_title, "field 'titleTextView'"), R.id.fragment_pooling_task_title, "field 'titleTextView'", TextView.class);
    target.rootView = Utils.findRequiredView(source, R.id.container, "field 'rootView'");
  }

  @Override
  public void unbind() {
    PoolingWaitActivity target = this.target;
    // A second unbind throws, because target is set to null after the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loadingImageView = null;
    target.titleTextView = null;
    target.rootView = null;

    super.unbind();
  }
}
