/*
 * Answers the platform queries by returning a fixed loader name and passing the mod-presence and
 * development-environment checks to the Fabric loader instance.
 */
package com.ixrorel.chatfs.platform;

import com.ixrorel.chatfs.platform.services.IPlatformHelper;

import net.fabricmc.loader.api.FabricLoader;

public class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {

        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {

        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {

        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }
}
