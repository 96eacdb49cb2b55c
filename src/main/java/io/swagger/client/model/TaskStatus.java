package io.swagger.client.model;

/** State of a server-side task: ENDED and FAILED are final. */
public enum TaskStatus {
    PENDING, STARTED, ENDED, FAILED
}
