/*
 * Declares the platform queries; the default label derives "development" or "production" from
 * isDevelopmentEnvironment, so implementers supply three methods.
 */
package com.ixrorel.chatfs.platform.services;

public interface IPlatformHelper {

    String getPlatformName();

    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    default String getEnvironmentName() {

        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
