package io.swagger.client.model;

/** Kind of proof; toString() is the name the server uses. */
public enum ProofType {
    ID, SELFIE
}
