package main.walksy.lib.core.mods;

import java.util.List;

import main.walksy.lib.api.WalksyLibEntrypoint;

import net.fabricmc.loader.api.FabricLoader;

/** The mods declaring the {@code "walksylib"} entrypoint, in the loader's entry-point order. */
public final class ModEntryPointList {

    private static final String KEY = "walksylib";

    private final List<Mod> mods;

    public ModEntryPointList() {
        this.mods = FabricLoader.getInstance().getEntrypointContainers(KEY, WalksyLibEntrypoint.class)
                .stream().map(Mod::new).toList();
    }

    public List<Mod> getMods() {
        return this.mods;
    }
}
