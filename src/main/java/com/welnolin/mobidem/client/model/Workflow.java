/*
 * Serializable map from each Step to its StepStatus; the getter returns the live HashMap, so
 * callers change it in place.
 */
package com.welnolin.mobidem.client.model;

import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.enums.StepStatus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Workflow implements Serializable {
  public Map<Step, StepStatus> stepStatus = new HashMap<>();

  public Map<Step, StepStatus> getStepStatus() {
    return stepStatus;
  }
}
