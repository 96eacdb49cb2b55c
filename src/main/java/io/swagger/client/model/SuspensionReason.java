package io.swagger.client.model;

/** Why an account is suspended or going to be deleted. */
public enum SuspensionReason {
    USER_REQUEST
}
