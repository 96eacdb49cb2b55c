package io.swagger.client.model;

/** Status of a proof: ERROR once its analysis failed. */
public enum ProofStatus {
    OK, WILL_EXPIRE, PENDING, ERROR
}
