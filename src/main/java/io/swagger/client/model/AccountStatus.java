/*
 * The fifteen states an account can report; Gson matches each constant by its name.
 */
package io.swagger.client.model;

/** Status of an account. */
public enum AccountStatus {
    OK, PENDING, WARN, TO_FINALIZE, TO_DELETE, MERGED, EXPIRED, ERROR, OWNER_CHANGE, SIM_TERMINATION,
    MSISDN_CHANGE, SIM_SWAP, PIN_LOCKED, PIN_RESET, PIN_UNLOCKED
}
