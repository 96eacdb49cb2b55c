package com.welnolin.mobidem.client.utils;

/**
 * Steps of the identity creation (email, ID scan, selfie) and of an identity re-scan, each with
 * its place in its flow.
 */
public enum Steps {
  CREATE_IDENTITY_EMAIL_STEP(1, 3),
  CREATE_IDENTITY_SCAN_STEP(2, 3),
  CREATE_SELFIE_STEP(3, 3),
  RESUME_SCAN_IDENTITY_STEP(1, 1);

  private final int step;
  private final int stepCount;

  Steps(int step, int stepCount) {
    this.step = step;
    this.stepCount = stepCount;
  }

  /**
   * @return a new indicator for this step, so a caller may hide its own copy
   */
  public StepNumericalViewManager retrieveStepManager() {
    return new StepNumericalViewManager(step, stepCount);
  }
}
