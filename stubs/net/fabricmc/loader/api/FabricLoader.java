// Stand-in for Fabric Loader's FabricLoader: what the loaded mods and the environment are.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import java.util.Set;

public interface FabricLoader {
    static FabricLoader getInstance() { return FabricLoaderImpl.INSTANCE; }

    boolean isModLoaded(String id);

    boolean isDevelopmentEnvironment();

    Set<String> getModIds();
}
