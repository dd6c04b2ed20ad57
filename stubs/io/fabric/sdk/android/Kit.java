package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (no registry serves Fabric): something Fabric.with starts.
 */
public abstract class Kit {
    protected abstract String getName();
}
