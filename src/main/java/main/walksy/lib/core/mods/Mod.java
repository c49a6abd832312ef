package main.walksy.lib.core.mods;

import main.walksy.lib.api.WalksyLibEntrypoint;
import main.walksy.lib.api.config.Config;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/** A loaded mod that declares the library's entrypoint. */
public final class Mod {

    private final ModContainer container;
    /** Asked once, so every caller sees the same options (HUD spaces are bound to them by identity). */
    private final Config config;

    public Mod(EntrypointContainer<WalksyLibEntrypoint> entrypoint) {
        this.container = entrypoint.getProvider();
        this.config = entrypoint.getEntrypoint().getConfig();
    }

    public boolean hasConfig() {
        return this.config != null;
    }

    public Config getConfig() {
        return this.config;
    }

    public String getDisplayName() {
        return this.container.getMetadata().getName();
    }

    /** Always false here: every mod listed came from a loaded entrypoint, none is only suggested. */
    public boolean isSuggestion() {
        return false;
    }

    public ModContainer getContainer() {
        return this.container;
    }
}
