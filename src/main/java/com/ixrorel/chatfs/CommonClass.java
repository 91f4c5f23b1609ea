package com.ixrorel.chatfs;

import com.ixrorel.chatfs.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/**
 * Start-up shared by the loader entrypoints.
 */
public class CommonClass {

    public static void init() {
        // The loader-specific helper is the one registered in META-INF/services.
        IPlatformHelper platform = ServiceLoader.load(IPlatformHelper.class, CommonClass.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + IPlatformHelper.class.getName() + " registered"));
        Constants.LOG.info("{} on {} in a {} environment", Constants.MOD_NAME, platform.getPlatformName(), platform.getEnvironmentName());
    }
}
