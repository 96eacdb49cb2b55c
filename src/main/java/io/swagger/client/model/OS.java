package io.swagger.client.model;

/** Operating system of a device or build. */
public enum OS {
    ANDROID, IOS
}
