/*
 * Lists the six statuses that a workflow step can be recorded with.
 */
package com.welnolin.mobidem.client.enums;

public enum StepStatus {
  OK,
  ERROR,
  WARN,
  PENDING,
  WILL_EXPIRE,
  EMPTY
}
