package com.welnolin.mobidem.client.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnolin.mobidem.client.R;

/**
 * Numbered step indicator ("step 2 of 3") shown at the top of a screen's content.
 */
public class StepNumericalViewManager {

  /** Tag of the indicator view added to a root, so a second assignment reuses it. */
  private static final String STEP_VIEW_TAG = "StepNumericalViewManager";

  private final int currentStep;
  private final int stepCount;
  private int visibility = View.VISIBLE;

  /**
   * An indicator with no step, which shows nothing.
   */
  public StepNumericalViewManager() {
    this(0, 0);
  }

  public StepNumericalViewManager(int currentStep, int stepCount) {
    this.currentStep = currentStep;
    this.stepCount = stepCount;
  }

  /**
   * @param visibility View.VISIBLE, INVISIBLE or GONE
   */
  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  /**
   * Shows the manager's step as the first child of root (a ViewGroup). Roots that are not a
   * ViewGroup are left as they are.
   */
  public static void assignStepManagerToView(StepNumericalViewManager stepManager, View root) {
    if (stepManager == null || !(root instanceof ViewGroup)) {
      return;
    }
    ViewGroup group = (ViewGroup) root;
    TextView stepView = group.findViewWithTag(STEP_VIEW_TAG);
    if (stepView == null) {
      stepView = new TextView(root.getContext());
      stepView.setTag(STEP_VIEW_TAG);
      group.addView(stepView, 0);
    }
    stepView.setText(root.getContext().getString(R.string.step_numerical_indicator,
        stepManager.currentStep, stepManager.stepCount));
    stepView.setVisibility(stepManager.stepCount > 0 ? stepManager.visibility : View.GONE);
  }
}
