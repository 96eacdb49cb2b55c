/*
 * Lets a component get the StepNumericalViewManager from whatever implements it.
 */
package com.welnolin.mobidem.client.listener;

import com.welnolin.mobidem.client.utils.StepNumericalViewManager;

public interface StepListener {
  StepNumericalViewManager retrieveStepManager();
}
