/*
 * Adds the shared waiting UI on top of the polling loop: a title, a step indicator and a spinning
 * loading image. onCreate runs the polling setup first, then inflates the layout, binds the views,
 * and fills them from hooks that subclasses can override.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.listener.StepListener;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;

public abstract class PoolingWaitActivity extends PoolingActivity implements StepListener {


    @BindView(R.id.fragment_pooling_task_title)
    public TextView titleTextView;

    @BindView(R.id.fragment_pooling_task_img)
    public ImageView loadingImageView;

    @BindView(R.id.container)
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife.bind, because binding looks up the annotated
        // views in it.
        setContentView(R.layout.activity_pooling_task);

        ButterKnife.bind(this);

        StepNumericalViewManager.assignStepManagerToView(retrieveStepManager(), rootView);
        titleTextView.setText(assignTitle());

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // fillAfter keeps the rotated state when the animation stops, so the image does not jump
        // back to its start angle.
        animation.setFillAfter(true);
        loadingImageView.startAnimation(animation);
    }

    /**
     * Default title, which subclasses override to show their own task.
     */
    public String assignTitle(){
        return getString(R.string.fragment_pooling_task_defaut_title);
    }
}
